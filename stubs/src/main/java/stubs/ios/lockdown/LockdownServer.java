// Stand-in for an iOS device's lockdown service (device port 62078, reached through the usbmuxd
// stand-in): requests are a 4-byte big-endian length and an XML property list; GetValue answers the
// value of the asked key from the device properties it was given (ProductType, ProductVersion,
// DeviceName...), or an error when it has none. It records every key it was asked.
// Start: stubs.ios.lockdown.LockdownServer [port] [Key=Value]...
package stubs.ios.lockdown;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.ios.LoopbackServer;

public class LockdownServer extends LoopbackServer {
    public final Map<String, String> properties = new ConcurrentHashMap<>();
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    public LockdownServer(int port) throws IOException {
        super(port, 10, "lockdown");
    }

    @Override
    protected void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                NSDictionary request = (NSDictionary) PropertyListParser.parse(body);
                NSDictionary reply = new NSDictionary();
                reply.put("Request", request.objectForKey("Request"));
                // Only GetValue is served; lockdownd itself also answers QueryType, StartSession
                // and other requests, which all get InvalidRequest here.
                if ("GetValue".equals(request.objectForKey("Request").toString())) {
                    // A GetValue without Key ends the connection here, while lockdownd answers it
                    // with all its values.
                    String key = request.objectForKey("Key").toString();
                    asked.add(key);
                    reply.put("Key", key);
                    String value = properties.get(key);
                    if (value != null) {
                        reply.put("Value", value);
                    } else {
                        reply.put("Error", "MissingValue");
                    }
                } else {
                    reply.put("Error", "InvalidRequest");
                }
                byte[] answer = reply.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (Exception e) {
            // client gone
        }
    }

    public static void main(String[] args) throws Exception {
        LockdownServer lockdown = new LockdownServer(args.length > 0 ? Integer.parseInt(args[0]) : 62078);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            lockdown.properties.put(kv[0], kv[1]);
        }
        System.out.println("lockdown stand-in on 127.0.0.1:" + lockdown.start());
        Thread.currentThread().join();
    }
}
