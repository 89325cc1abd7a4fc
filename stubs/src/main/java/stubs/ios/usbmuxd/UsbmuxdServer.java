// Stand-in for Apple's usbmuxd (the USB multiplexing daemon) on TCP loopback, where the code looks
// for it off macOS. It lists the stand-in devices it was given, sends Attached / Detached to
// listening clients, and relays Connect to the TCP service that stands for the device port.
// Start: stubs.ios.usbmuxd.UsbmuxdServer [port] [serial[/devicePort=localPort,...]]...
package stubs.ios.usbmuxd;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbmuxdServer {
    public static class Device {
        public final int id;
        public final String serial;
        /** Device port to loopback port of the service standing for it. */
        public final Map<Integer, Integer> services = new ConcurrentHashMap<>();

        Device(int id, String serial) {
            this.id = id;
            this.serial = serial;
        }
    }

    final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    final List<Socket> listeners = new CopyOnWriteArrayList<>();
    final ServerSocket server;
    int nextId = 1;

    public UsbmuxdServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int start() {
        Thread t = new Thread(this::acceptLoop, "usbmuxd stand-in");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : listeners) {
            s.close();
        }
    }

    /** Plugs a device in; listeners get Attached. Returns its mux device id. */
    public synchronized Device attach(String serial) {
        return attach(serial, Map.of());
    }

    /** Plugs in a device whose services (device port to loopback port) answer from the start. */
    public synchronized Device attach(String serial, Map<Integer, Integer> services) {
        Device d = new Device(nextId++, serial);
        d.services.putAll(services);
        devices.put(d.id, d);
        broadcast(attached(d));
        return d;
    }

    public synchronized void detach(int deviceId) {
        if (devices.remove(deviceId) != null) {
            NSDictionary msg = new NSDictionary();
            msg.put("MessageType", "Detached");
            msg.put("DeviceID", deviceId);
            broadcast(msg);
        }
    }

    NSDictionary attached(Device d) {
        NSDictionary props = new NSDictionary();
        // Always USB here; usbmuxd also lists devices reached over Wi-Fi, with ConnectionType
        // Network.
        props.put("ConnectionType", "USB");
        props.put("DeviceID", d.id);
        // LocationID and ProductID are fixed or derived from the mux id here, while usbmuxd
        // reports the values of the device's actual USB connection.
        props.put("LocationID", 0x14100000L + d.id);
        props.put("ProductID", 4776);
        props.put("SerialNumber", d.serial);
        NSDictionary msg = new NSDictionary();
        msg.put("MessageType", "Attached");
        msg.put("DeviceID", d.id);
        msg.put("Properties", props);
        return msg;
    }

    void broadcast(NSDictionary msg) {
        for (Socket s : listeners) {
            try {
                send(s, msg, 0);
            } catch (IOException e) {
                listeners.remove(s);
            }
        }
    }

    static void send(Socket s, NSDictionary msg, int tag) throws IOException {
        byte[] payload = msg.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16 + payload.length).putInt(1).putInt(8).putInt(tag).put(payload);
        synchronized (s) {
            s.getOutputStream().write(b.array());
            s.getOutputStream().flush();
        }
    }

    static NSDictionary result(int number) {
        NSDictionary msg = new NSDictionary();
        msg.put("MessageType", "Result");
        msg.put("Number", number);
        return msg;
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "usbmuxd client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getInt();
                // Version and message type are ignored, so a request in usbmuxd's older binary
                // protocol (version 0) fails the plist parse and drops the connection.
                h.getInt();
                h.getInt();
                int tag = h.getInt();
                byte[] payload = new byte[length - 16];
                in.readFully(payload);
                NSDictionary req = (NSDictionary) PropertyListParser.parse(payload);
                String type = req.objectForKey("MessageType").toString();
                if (type.equals("Listen")) {
                    send(s, result(0), tag);
                    synchronized (this) {
                        listeners.add(s);
                        for (Device d : devices.values()) {
                            send(s, attached(d), 0);
                        }
                    }
                } else if (type.equals("ListDevices")) {
                    NSArray list = new NSArray(devices.size());
                    int i = 0;
                    for (Device d : devices.values()) {
                        list.setValue(i++, attached(d));
                    }
                    NSDictionary msg = new NSDictionary();
                    msg.put("DeviceList", list);
                    send(s, msg, tag);
                } else if (type.equals("Connect")) {
                    int port = Integer.parseInt(req.objectForKey("PortNumber").toString());
                    port = ((port << 8) & 0xFF00) | (port >> 8);
                    Device d = devices.get(Integer.parseInt(req.objectForKey("DeviceID").toString()));
                    Integer local = d == null ? null : d.services.get(port);
                    if (d == null) {
                        send(s, result(2), tag);
                        continue;
                    }
                    Socket service;
                    try {
                        service = new Socket(InetAddress.getLoopbackAddress(), local == null ? -1 : local);
                    } catch (IOException | IllegalArgumentException e) {
                        send(s, result(3), tag);
                        continue;
                    }
                    send(s, result(0), tag);
                    relay(service.getInputStream(), s.getOutputStream(), service, s);
                    relay(in, service.getOutputStream(), s, service);
                    return;
                } else {
                    // ReadBUID, ReadPairRecord and the other record requests that usbmuxd serves
                    // get result 1 here.
                    send(s, result(1), tag);
                }
            }
        } catch (Exception e) {
            listeners.remove(s);
        }
    }

    static void relay(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread t = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ignored) {
            }
            try {
                a.close();
                b.close();
            } catch (IOException ignored) {
            }
        }, "usbmuxd relay");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        UsbmuxdServer mux = new UsbmuxdServer(args.length > 0 ? Integer.parseInt(args[0]) : 27015);
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split("/");
            Device d = mux.attach(parts[0]);
            for (int j = 1; j < parts.length; j++) {
                for (String map : parts[j].split(",")) {
                    String[] ports = map.split("=");
                    d.services.put(Integer.parseInt(ports[0]), Integer.parseInt(ports[1]));
                }
            }
        }
        System.out.println("usbmuxd stand-in on 127.0.0.1:" + mux.start());
        Thread.currentThread().join();
    }
}
