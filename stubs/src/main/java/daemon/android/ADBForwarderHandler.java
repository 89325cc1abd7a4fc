// Stand-in for the remote-debug daemon library (package daemon, not served by any registry): while
// cloud Android devices are held for remote debugging, it takes the local adb server's place on
// loopback (port ANDROID_ADB_SERVER_PORT, else 5037) and answers adb clients' host requests
// (host:version, host:devices, host:devices-l) with the held devices and their status.
package daemon.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ADBForwarderHandler {

	protected static ADBForwarderHandler mInstance;
	protected static final Logger mLog = Logger.getLogger(ADBForwarderHandler.class);
	/** The adb protocol version answered to host:version. */
	static final int ADB_VERSION = 41;

	protected final ARState mState = new ARState();
	private ServerSocket server;

	public static synchronized ADBForwarderHandler getInstance() {
		if (mInstance == null) {
			mInstance = new ADBForwarderHandler();
		}
		return mInstance;
	}

	public boolean isDeviceGrabbed(String serial) {
		return mState.getDevice(serial) != null;
	}

	public void updateStatus(String serial, String status) {
		ARDevice device = mState.getDevice(serial);
		if (device != null) {
			device.setStatus(status);
		}
	}

	/** Starts listening, once; the port is free because the local adb bridge was shut down. */
	public synchronized void bind() throws IOException {
		if (server != null && !server.isClosed()) {
			return;
		}
		String port = System.getenv("ANDROID_ADB_SERVER_PORT");
		server = new ServerSocket(port == null ? 5037 : Integer.parseInt(port.trim()), 50, InetAddress.getLoopbackAddress());
		final ServerSocket listening = server;
		Thread acceptor = new Thread(() -> {
			while (!listening.isClosed()) {
				try (Socket client = listening.accept()) {
					serve(client);
				} catch (IOException e) {
					if (!listening.isClosed()) {
						mLog.warn("adb forwarder: " + e.getMessage());
					}
				}
			}
		}, "ADB forwarder");
		acceptor.setDaemon(true);
		acceptor.start();
		mLog.info("adb forwarder listening on " + server.getLocalSocketAddress());
	}

	public synchronized void unbind() throws IOException {
		if (server != null) {
			server.close();
			server = null;
		}
	}

	private void serve(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII), 16)];
		in.readFully(body);
		String request = new String(body, StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		if (request.equals("host:version")) {
			reply(out, "OKAY", String.format("%04x", ADB_VERSION));
		} else if (request.equals("host:devices") || request.equals("host:devices-l")) {
			StringBuilder list = new StringBuilder();
			for (ARDevice device : mState.getDevices()) {
				list.append(device.getSerialNumber()).append('\t').append(device.getStatus()).append('\n');
			}
			reply(out, "OKAY", list.toString());
		} else {
			reply(out, "FAIL", "unsupported request: " + request);
		}
		out.flush();
	}

	private static void reply(OutputStream out, String status, String payload) throws IOException {
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		out.write(status.getBytes(StandardCharsets.US_ASCII));
		out.write(String.format("%04x", data.length).getBytes(StandardCharsets.US_ASCII));
		out.write(data);
	}
}
