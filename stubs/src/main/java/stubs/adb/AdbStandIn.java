// Stand-in for the adb server (the host side of Android Debug Bridge) with one stand-in device, on
// loopback. It answers the adb host protocol that ddmlib and the adb client speak: host:version,
// host:devices(-l), host:track-devices, host:features, host:connect / disconnect, host:kill,
// transport, forward / killforward / list-forward (forwards really listen and reach the device's
// agents, or a named socket of the device: localabstract:NAME), and on a device shell:, exec:,
// sync: (STAT, SEND, RECV, LIST), framebuffer:, reboot:, track-jdwp; logcat without -d keeps its stream
// open and sends each new log line, as adb's does.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.adb.AdbStandIn [-Dadb.port=5037]
// [-Dadb.serial=standin-0001] [-Dadb.wlan=127.0.0.2] (the device's WiFi address); then type online /
// offline / unauthorized / disconnect / connect on its input to change what the server reports.
package stubs.adb;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdbStandIn {
	private final ServerSocket server;
	final Map<String, StandInDevice> devices = new ConcurrentHashMap<>();
	private final Map<String, ServerSocket> forwards = new ConcurrentHashMap<>();
	private final Map<String, String> forwardSerials = new ConcurrentHashMap<>();
	private final List<OutputStream> trackers = new ArrayList<>();
	private volatile boolean running = true;

	public AdbStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("adb.port", Integer.getInteger("ANDROID_ADB_SERVER_PORT", 5037));
		AdbStandIn adb = new AdbStandIn(port);
		StandInDevice device = new StandInDevice(System.getProperty("adb.serial", "standin-0001"), 480, 800);
		adb.start();
		adb.add(device);
		System.out.println("adb stand-in on 127.0.0.1:" + adb.getPort() + " with device " + device.serial);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("disconnect"))
				adb.remove(device.serial);
			else if (line.equals("connect"))
				adb.add(device);
			else if (line.equals("online"))
				adb.setState(device.serial, "device");
			else if (!line.isEmpty())
				adb.setState(device.serial, line);
			System.out.println(adb.deviceList(false).trim());
		}
		// with its input ended (started in the background by the client's start-server), host:kill ends the process
		while (adb.running)
			Thread.sleep(200);
	}

	public void start() {
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket s = server.accept();
					Thread h = new Thread(() -> serve(s), "adb stand-in client");
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					if (!running)
						return;
				}
			}
		}, "adb stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		for (ServerSocket f : forwards.values())
			try {
				f.close();
			} catch (IOException ignored) {
			}
		for (StandInDevice d : devices.values())
			d.agents.stop();
		// as the server's end does, the device list's watchers lose their connection
		synchronized (trackers) {
			for (OutputStream t : trackers)
				try {
					t.close();
				} catch (IOException ignored) {
				}
		}
	}

	public void add(StandInDevice device) {
		devices.put(device.serial, device);
		notifyTrackers();
	}

	public void remove(String serial) {
		devices.remove(serial);
		notifyTrackers();
	}

	/** device, offline or unauthorized, as the server reports it. */
	public void setState(String serial, String state) {
		StandInDevice d = devices.get(serial);
		if (d != null) {
			d.state = state;
			notifyTrackers();
		}
	}

	public StandInDevice device(String serial) {
		return devices.get(serial);
	}

	String deviceList(boolean longForm) {
		StringBuilder sb = new StringBuilder();
		for (StandInDevice d : devices.values()) {
			sb.append(d.serial).append('\t').append(d.state);
			if (longForm)
				sb.append(" product:standin model:").append(d.props.get("ro.product.model")).append(" device:standin transport_id:1");
			sb.append('\n');
		}
		return sb.toString();
	}

	private void notifyTrackers() {
		synchronized (trackers) {
			trackers.removeIf(out -> {
				try {
					writeString(out, deviceList(false));
					return false;
				} catch (IOException e) {
					return true;
				}
			});
		}
	}

	private static String readRequest(DataInputStream in) throws IOException {
		byte[] len = new byte[4];
		in.readFully(len);
		byte[] body = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII), 16)];
		in.readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}

	private static void writeString(OutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("%04x", b.length).getBytes(StandardCharsets.US_ASCII));
		out.write(b);
		out.flush();
	}

	private static void okay(OutputStream out) throws IOException {
		out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static void fail(OutputStream out, String message) throws IOException {
		out.write("FAIL".getBytes(StandardCharsets.US_ASCII));
		writeString(out, message);
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			StandInDevice device = null;
			while (true) {
				String req = readRequest(in);
				String serial = null;
				if (req.startsWith("host-serial:")) {
					String rest = req.substring("host-serial:".length());
					// the serial may hold a colon (host:port), the service name never starts with a digit
					int cut = rest.indexOf(':');
					while (cut >= 0 && cut + 1 < rest.length() && Character.isDigit(rest.charAt(cut + 1)))
						cut = rest.indexOf(':', cut + 1);
					serial = rest.substring(0, cut);
					req = "host:" + rest.substring(cut + 1);
				}
				if (req.startsWith("host:") || req.startsWith("host-usb:") || req.startsWith("host-local:")) {
					String cmd = req.substring(req.indexOf(':') + 1);
					if (cmd.startsWith("transport") || cmd.startsWith("tport:")) {
						device = selectDevice(cmd);
						if (device == null) {
							fail(out, "device not found");
							return;
						}
						if (!"device".equals(device.state)) {
							fail(out, "device " + device.state);
							return;
						}
						okay(out);
						if (cmd.startsWith("tport:"))
							out.write(new byte[8]);
						continue;
					}
					host(cmd, serial, in, out);
					return;
				}
				if (device == null)
					device = selectDevice("transport-any");
				if (device == null) {
					fail(out, "no devices/emulators found");
					return;
				}
				local(device, req, in, out);
				return;
			}
		} catch (IOException ignored) {
		}
	}

	private StandInDevice selectDevice(String cmd) {
		if (cmd.startsWith("transport:") || cmd.startsWith("tport:serial:"))
			return devices.get(cmd.substring(cmd.lastIndexOf(cmd.startsWith("tport:") ? "serial:" : "transport:")
					+ (cmd.startsWith("tport:") ? 7 : 10)));
		// Any other transport takes the first device, whatever its kind and however many there
		// are; adb refuses when more than one device fits.
		return devices.values().stream().findFirst().orElse(null);
	}

	private void host(String cmd, String serial, DataInputStream in, OutputStream out) throws IOException {
		if (cmd.equals("version")) {
			okay(out);
			writeString(out, String.format("%04x", 41));
		} else if (cmd.equals("devices") || cmd.equals("devices-l")) {
			okay(out);
			writeString(out, deviceList(cmd.endsWith("-l")));
		} else if (cmd.equals("track-devices")) {
			okay(out);
			synchronized (trackers) {
				writeString(out, deviceList(false));
				trackers.add(out);
			}
			while (in.read() >= 0) {
			}
		} else if (cmd.equals("features") || cmd.equals("host-features")) {
			okay(out);
			// Only "cmd" is offered here; the adb server lists all of its features.
			writeString(out, "cmd");
		} else if (cmd.equals("get-state")) {
			StandInDevice d = serial != null ? devices.get(serial) : selectDevice("transport-any");
			if (d == null)
				fail(out, "device not found");
			else {
				okay(out);
				writeString(out, d.state);
			}
		} else if (cmd.equals("get-serialno")) {
			okay(out);
			writeString(out, serial != null ? serial : "unknown");
		} else if (cmd.startsWith("connect:")) {
			String target = cmd.substring(8);
			boolean known = devices.containsKey(target);
			if (!known)
				add(new StandInDevice(target, 480, 800));
			okay(out);
			writeString(out, (known ? "already connected to " : "connected to ") + target);
		} else if (cmd.startsWith("disconnect:")) {
			String target = cmd.substring(11);
			boolean known = devices.containsKey(target);
			remove(target);
			okay(out);
			writeString(out, known ? "disconnected " + target : "no such device '" + target + "'");
		} else if (cmd.startsWith("forward:")) {
			forward(cmd.substring(8), serial, out);
		} else if (cmd.startsWith("killforward:")) {
			ServerSocket f = forwards.remove(cmd.substring(12));
			if (f == null)
				fail(out, "listener '" + cmd.substring(12) + "' not found");
			else {
				f.close();
				okay(out);
				okay(out);
			}
		} else if (cmd.equals("killforward-all")) {
			for (String key : new ArrayList<>(forwards.keySet()))
				forwards.remove(key).close();
			okay(out);
			okay(out);
		} else if (cmd.equals("list-forward")) {
			StringBuilder sb = new StringBuilder();
			forwards.forEach((local, f) -> sb.append(forwardSerials.get(local)).append(' ').append(local).append(' ')
					.append(f.toString().replaceAll(".*remote=", "")).append('\n'));
			okay(out);
			writeString(out, sb.toString());
		} else if (cmd.equals("kill")) {
			okay(out);
			stop();
		} else {
			fail(out, "unknown host service " + cmd);
		}
	}

	/** forward:[norebind:]tcp:LOCAL;tcp:REMOTE | localabstract:NAME */
	private void forward(String spec, String serial, OutputStream out) throws IOException {
		if (spec.startsWith("norebind:"))
			spec = spec.substring(9);
		String[] parts = spec.split(";");
		StandInDevice device = serial != null ? devices.get(serial) : selectDevice("transport-any");
		if (device == null || parts.length != 2 || !parts[0].startsWith("tcp:")) {
			fail(out, "cannot forward " + spec);
			return;
		}
		String remote = parts[1];
		int local = Integer.parseInt(parts[0].substring(4));
		ServerSocket listener = new ServerSocket(local, 50, InetAddress.getLoopbackAddress()) {
			@Override
			public String toString() {
				return "remote=" + remote;
			}
		};
		String key = "tcp:" + listener.getLocalPort();
		ServerSocket old = forwards.put(key, listener);
		if (old != null)
			old.close();
		forwardSerials.put(key, device.serial);
		okay(out);
		okay(out);
		if (local == 0)
			writeString(out, String.valueOf(listener.getLocalPort()));
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					java.util.function.Consumer<Socket> named = remote.startsWith("localabstract:") ? device.sockets.get(remote.substring(14)) : null;
					if (named != null) {
						named.accept(s);
						continue;
					}
					int port = remote.startsWith("tcp:") ? Integer.parseInt(remote.substring(4)) : -1;
					if (!device.agents.connect(port, s))
						s.close();
				} catch (IOException e) {
					return;
				}
			}
		}, "adb stand-in forward " + key);
		t.setDaemon(true);
		t.start();
	}

	private void local(StandInDevice device, String req, DataInputStream in, OutputStream out) throws IOException {
		if (req.startsWith("shell:") || req.startsWith("exec:")) {
			okay(out);
			List<String> args = StandInDevice.split(req.substring(req.indexOf(':') + 1));
			if (args.size() > 0 && args.get(0).equals("logcat") && !args.contains("-d") && !args.contains("-c")) {
				device.streamLog(args, out);
				return;
			}
			String output = device.shell(req.substring(req.indexOf(':') + 1));
			out.write(output.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} else if (req.equals("sync:")) {
			okay(out);
			sync(device, in, out);
		} else if (req.startsWith("reboot:")) {
			okay(out);
			device.agents.stop();
			device.processes.retainAll(List.of("com.android.launcher"));
			device.record("Boot", "reboot " + req.substring(7));
			setState(device.serial, "offline");
			setState(device.serial, "device");
		} else if (req.equals("track-jdwp")) {
			okay(out);
			// This always sends an empty process list; adb sends the pids of debuggable processes
			// and updates them as they change.
			writeString(out, "");
			while (in.read() >= 0) {
			}
		} else if (req.startsWith("framebuffer:")) {
			// version 1 header: bpp, size, width, height, then offset / length of red, blue, green, alpha
			okay(out);
			byte[] raw = device.screenRaw();
			packet(out, "", 1, 32, raw.length - 12, device.width, device.height, 0, 8, 16, 8, 8, 8, 24, 8);
			out.flush();
			in.read();
			out.write(raw, 12, raw.length - 12);
			out.flush();
		} else {
			fail(out, "unknown service " + req);
		}
	}

	private static int readInt(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static void packet(OutputStream out, String id, int... values) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(id.length() + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(id.getBytes(StandardCharsets.US_ASCII));
		for (int v : values)
			b.putInt(v);
		out.write(b.array());
	}

	private static void syncFail(OutputStream out, String message) throws IOException {
		byte[] m = message.getBytes(StandardCharsets.UTF_8);
		packet(out, "FAIL", m.length);
		out.write(m);
		out.flush();
	}

	private void sync(StandInDevice device, DataInputStream in, OutputStream out) throws IOException {
		byte[] id = new byte[4];
		while (true) {
			in.readFully(id);
			String cmd = new String(id, StandardCharsets.US_ASCII);
			byte[] arg = new byte[readInt(in)];
			in.readFully(arg);
			String path = new String(arg, StandardCharsets.UTF_8);
			int now = (int) (System.currentTimeMillis() / 1000);
			switch (cmd) {
			case "STAT": {
				byte[] data = device.files.get(path);
				// Every file reports mode 0644 and the current time here; adb reports each file's
				// own mode and time.
				packet(out, "STAT", data == null ? 0 : 0100644, data == null ? 0 : data.length, data == null ? 0 : now);
				out.flush();
				break;
			}
			case "LIST": {
				// Only files directly under the path are listed, never subdirectories or the "."
				// and ".." entries that adb lists.
				String dir = path.endsWith("/") ? path : path + "/";
				for (Map.Entry<String, byte[]> e : device.files.entrySet()) {
					String rest = e.getKey().startsWith(dir) ? e.getKey().substring(dir.length()) : null;
					if (rest == null || rest.isEmpty() || rest.contains("/"))
						continue;
					byte[] name = rest.getBytes(StandardCharsets.UTF_8);
					packet(out, "DENT", 0100644, e.getValue().length, now, name.length);
					out.write(name);
				}
				packet(out, "DONE", 0, 0, 0, 0);
				out.flush();
				break;
			}
			case "RECV": {
				byte[] data = device.files.get(path);
				if (data == null) {
					syncFail(out, "remote object '" + path + "' does not exist");
					break;
				}
				for (int off = 0; off < data.length; off += 64 * 1024) {
					int n = Math.min(64 * 1024, data.length - off);
					packet(out, "DATA", n);
					out.write(data, off, n);
				}
				packet(out, "DONE", 0);
				out.flush();
				break;
			}
			case "SEND": {
				// The mode after the comma is dropped, so every stored file has the same mode.
				String target = path.contains(",") ? path.substring(0, path.lastIndexOf(',')) : path;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while (true) {
					in.readFully(id);
					int n = readInt(in);
					String kind = new String(id, StandardCharsets.US_ASCII);
					if ("DONE".equals(kind))
						break;
					byte[] chunk = new byte[n];
					in.readFully(chunk);
					data.write(chunk);
				}
				device.files.put(target, data.toByteArray());
				packet(out, "OKAY", 0);
				out.flush();
				break;
			}
			case "QUIT":
				return;
			default:
				syncFail(out, "unknown sync command " + cmd);
				return;
			}
		}
	}
}
