// Stand-in for the adb command line client (the program runs it as its adb executable, at the
// project's adb path). It speaks the adb host protocol to the server on 127.0.0.1 at -P, else the
// ANDROID_ADB_SERVER_PORT setting, else 5037: [-s SERIAL] shell ARGS..., push LOCAL REMOTE,
// install [-d] [-r] APK, forward tcp:L TARGET, forward --remove tcp:L, devices, kill-server, version (the
// host protocol version that the stand-in server speaks) and start-server (when no server answers, starts the
// stand-in server, AdbStandIn, on the port in a background process, as adb does; ddmlib runs both before it
// makes its bridge, and start-server again when its server is gone).
// Start: java -cp target/classes stubs.adb.AdbClient [-s SERIAL] COMMAND... (from a script at the adb path)
package stubs.adb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdbClient {
	/** adb 1.0.41 speaks host protocol version 41 (0x29), as AdbStandIn answers host:version. */
	static final String VERSION = "1.0.41";
	private final int port;
	private final String serial;

	AdbClient(int port, String serial) {
		this.port = port;
		this.serial = serial;
	}

	public static void main(String[] args) throws Exception {
		String env = System.getenv("ANDROID_ADB_SERVER_PORT");
		int port = Integer.getInteger("ANDROID_ADB_SERVER_PORT", env != null ? Integer.parseInt(env) : 5037);
		String serial = null;
		List<String> a = new ArrayList<>(Arrays.asList(args));
		while (!a.isEmpty() && a.get(0).startsWith("-")) {
			String option = a.remove(0);
			if (option.equals("-s"))
				serial = a.remove(0);
			else if (option.equals("-P"))
				port = Integer.parseInt(a.remove(0));
		}
		try {
			System.out.print(new AdbClient(port, serial).run(a));
			System.out.flush();
		} catch (IOException e) {
			System.err.println("error: " + e.getMessage());
			System.exit(1);
		}
	}

	String run(List<String> a) throws IOException {
		String command = a.isEmpty() ? "" : a.remove(0);
		switch (command) {
		case "shell":
			return service("shell:" + String.join(" ", a));
		case "push":
			push(new File(a.get(0)), a.get(1));
			return a.get(0) + ": 1 file pushed.\n";
		case "install": {
			File apk = new File(a.get(a.size() - 1));
			String remote = "/data/local/tmp/" + apk.getName();
			push(apk, remote);
			// The -d option is dropped; only -r reaches pm install here, while adb passes -d on as
			// well.
			return service("shell:pm install " + (a.contains("-r") ? "-r " : "") + remote);
		}
		case "forward":
			if (a.get(0).equals("--remove"))
				return host("killforward:" + a.get(1), true);
			return host("forward:" + a.get(0) + ";" + a.get(1), true);
		case "devices":
			return "List of devices attached\n" + host("devices", false);
		case "kill-server":
			return host("kill", false);
		case "version":
			return "Android Debug Bridge version " + VERSION + "\n";
		case "start-server":
			try {
				host("version", false);
			} catch (IOException none) {
				startServer();
			}
			return "";
		default:
			throw new IOException("unknown command " + command);
		}
	}

	/** As adb does: the stand-in server on this port in a background process that outlives the client. */
	private void startServer() throws IOException {
		System.err.println("* daemon not running; starting now at tcp:" + port);
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dadb.port=" + port, AdbStandIn.class.getName()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; ; i++) {
			try {
				host("version", false);
				System.err.println("* daemon started successfully");
				return;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException stop) {
					throw new IOException(stop);
				}
			}
		}
	}

	private Socket connect() throws IOException {
		return new Socket(InetAddress.getLoopbackAddress(), port);
	}

	/** A host request: host-serial:S:cmd with a serial, else host:cmd; the reply's text if it has one. */
	private String host(String cmd, boolean twoStatuses) throws IOException {
		try (Socket s = connect()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			request(s.getOutputStream(), (serial != null ? "host-serial:" + serial + ":" : "host:") + cmd);
			status(in);
			if (twoStatuses)
				status(in);
			return cmd.equals("kill") ? "" : readAll(in).replaceFirst("^[0-9a-f]{4}", "");
		}
	}

	/** A device service after the transport to the serial (or the only device); its whole output. */
	private String service(String service) throws IOException {
		try (Socket s = connect()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			transport(s.getOutputStream(), in);
			request(s.getOutputStream(), service);
			status(in);
			return readAll(in);
		}
	}

	private void push(File local, String remote) throws IOException {
		byte[] data = Files.readAllBytes(local.toPath());
		try (Socket s = connect()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			transport(out, in);
			request(out, "sync:");
			status(in);
			// The mode is always 33188 (0100644) here; adb sends the local file's own mode.
			syncPacket(out, "SEND", (remote + ",33188").getBytes(StandardCharsets.UTF_8));
			for (int off = 0; off < data.length; off += 65536)
				syncPacket(out, "DATA", Arrays.copyOfRange(data, off, Math.min(data.length, off + 65536)));
			out.write("DONE".getBytes(StandardCharsets.US_ASCII));
			out.write(le32((int) (System.currentTimeMillis() / 1000)));
			out.flush();
			byte[] id = new byte[4];
			in.readFully(id);
			byte[] len = new byte[4];
			in.readFully(len);
			if (!"OKAY".equals(new String(id, StandardCharsets.US_ASCII))) {
				byte[] msg = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
				in.readFully(msg);
				throw new IOException(new String(msg, StandardCharsets.UTF_8));
			}
			syncPacket(out, "QUIT", new byte[0]);
		}
	}

	private void transport(OutputStream out, DataInputStream in) throws IOException {
		request(out, serial != null ? "host:transport:" + serial : "host:transport-any");
		status(in);
	}

	private static void request(OutputStream out, String request) throws IOException {
		byte[] b = request.getBytes(StandardCharsets.UTF_8);
		out.write(String.format("%04x", b.length).getBytes(StandardCharsets.US_ASCII));
		out.write(b);
		out.flush();
	}

	/** OKAY, or FAIL with its message as the error. */
	private static void status(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		if (!"OKAY".equals(new String(id, StandardCharsets.US_ASCII))) {
			byte[] len = new byte[4];
			in.readFully(len);
			byte[] msg = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII), 16)];
			in.readFully(msg);
			throw new IOException(new String(msg, StandardCharsets.UTF_8));
		}
	}

	private static void syncPacket(OutputStream out, String id, byte[] body) throws IOException {
		out.write(id.getBytes(StandardCharsets.US_ASCII));
		out.write(le32(body.length));
		out.write(body);
		out.flush();
	}

	private static byte[] le32(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString(StandardCharsets.UTF_8);
	}
}
