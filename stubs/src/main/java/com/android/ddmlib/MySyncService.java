// Stand-in for the ddmlib fork's sync service that pulls a device file into memory, written on
// the adb sync protocol (host:transport, sync:, RECV / DATA / DONE / FAIL) that the stock ddmlib
// only offers for pulls into local files.
package com.android.ddmlib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class MySyncService {
	public interface ISyncProgressMonitor {
		void start(int totalWork);

		void stop();

		boolean isCanceled();

		void startSubTask(String name);

		void advance(int work);
	}

	private final InetSocketAddress address;
	private final IDevice device;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public MySyncService(InetSocketAddress address, IDevice device) {
		this.address = address;
		this.device = device;
	}

	public boolean openSync() {
		try {
			socket = new Socket();
			socket.connect(address, DdmPreferences.getTimeOut());
			socket.setSoTimeout(DdmPreferences.getTimeOut());
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			return request("host:transport:" + device.getSerialNumber()) && request("sync:");
		} catch (IOException e) {
			Log.e("ddms", "sync open failed: " + e.getMessage());
			close();
			return false;
		}
	}

	private boolean request(String service) throws IOException {
		out.write(AdbHelper.formAdbRequest(service));
		out.flush();
		byte[] status = new byte[4];
		in.readFully(status);
		return "OKAY".equals(new String(status, StandardCharsets.US_ASCII));
	}

	/** Pulls the whole file; a FAIL answer becomes an IOException with the device's message. */
	public byte[] pullFile(String remotePath, ISyncProgressMonitor monitor) throws IOException {
		byte[] path = remotePath.getBytes(StandardCharsets.UTF_8);
		out.write(packet("RECV", path.length));
		out.write(path);
		out.flush();
		monitor.start(0);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] head = new byte[8];
		while (true) {
			in.readFully(head);
			String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
			int length = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if ("DONE".equals(id))
				break;
			byte[] chunk = new byte[length];
			in.readFully(chunk);
			if ("FAIL".equals(id))
				throw new IOException(new String(chunk, StandardCharsets.UTF_8));
			if (!"DATA".equals(id))
				throw new IOException("Unexpected sync reply " + id);
			if (monitor.isCanceled())
				throw new IOException("Pull canceled");
			data.write(chunk);
			monitor.advance(length);
		}
		monitor.stop();
		return data.toByteArray();
	}

	private static byte[] packet(String id, int length) {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(length);
		return b.array();
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ignored) {
		}
	}
}
