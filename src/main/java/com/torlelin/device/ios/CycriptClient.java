/*
 * Line-oriented client for a socket server that evaluates script commands. connect opens a socket
 * and sends an empty-payload handshake. sendCommand trims each command and rewrites "var x =
 * expr", and exchange sends it as a native-order 4-byte length plus bytes, then reads a
 * length-prefixed reply. The socket and both streams are shared state: close nulls all three, and
 * every later exchange returns (false, null). main feeds lines from standard input to sendCommand.
 */
package com.torlelin.device.ios;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.torlelin.logging.AbstractLevelLogger;
import org.apache.commons.lang3.tuple.Pair;

public final class CycriptClient {

	private static final AbstractLevelLogger log = AbstractLevelLogger.forClass(CycriptClient.class);

	/**
	 * Returns null when connecting or the handshake fails, so callers must check before use.
	 */
	public static CycriptClient connect(final String host, final int port) {
		CycriptClient client = new CycriptClient();
		return client.open(host, port) ? client : null;
	}

	/**
	 * Sends a new content, if any, into the socket, and returns server's response.
	 *
	 * @param content a content to send
	 * @return pair (ok, content), where ok indicates if execution was OK, and the content is a server's response;
	 *         in case of (false, null), the socket was already closed.
	 */
	public Pair<Boolean, String> sendCommand(final String content) {
		// Null or blank input is answered locally with (true, "") without touching the socket,
		// even after close.
		if (content == null) {
			return Pair.of(true, "");
		}
		String trimmed = trim(content);
		if (trimmed.isEmpty()) {
			return Pair.of(true, "");
		}
		return exchange(toBytes(preprocessCommand(trimmed)));
	}

	/**
	 * Strips surrounding whitespace and trailing CR/LF until nothing changes; "  1+1\r\n" becomes
	 * "1+1".
	 */
	private String trim(final String content) {
		String result = content;
		while (!result.isEmpty()) {
			result = result.trim();
			int i = result.length() - 1;
			for (; i >= 0 && (result.charAt(i) == '\n' || result.charAt(i) == '\r'); --i) {}
			if (i >= result.length() - 1) {
				break;
			}
			result = result.substring(0, i + 1);
		}
		return result;
	}

	private String preprocessCommand(final String command) {
		// quit closes the connection and yields null, which exchange answers with (false, null)
		// because out is now null.
		if ("quit".equals(command)) {
			close();
			return null;
		}

		// Splits "var x = expr" into a declaration followed by an assignment.
		return command.replaceFirst("\\s*var\\s+([[A-Z]|[a-z]|[0-9]|_]+)\\s*=(.*)", "var $1; $1 = $2");
	}

	private Pair<Boolean, String> exchange(final byte[] content) {
		if (out == null) {
			return Pair.of(false, null);
		}

		// The length uses the JVM's native byte order; an empty payload sends only these four
		// bytes, which open uses as its handshake.
		final byte[] len = encodeLength(content.length);

		try {
			out.write(len);
			if (content.length > 0) {
				out.write(content);
			}
			out.flush();

			String reply = "";
			// A reply length of zero or less leaves the reply empty; bytes are decoded with the
			// platform default charset.
			int replyLen = ValeriaScreenshotSupplier2.readInt(in);
			if (replyLen > 0) {
				byte[] bytes = new byte[replyLen];
				in.readFully(bytes);
				reply = new String(bytes);
			}

			return Pair.of(true, reply);
		} catch (final IOException ioe) {
			log.error("Failed to send or receive a content to/from socket " + socket, ioe);
			// Any I/O failure drops the connection, so later calls return (false, null) at once.
			close();
		}
		return Pair.of(false, null);
	}

	private static byte[] encodeLength(int len) {
		byte[] rv = new byte[4];
		ByteBuffer.wrap(rv).order(ByteOrder.nativeOrder()).asIntBuffer().put(len);
		return rv;
	}

	private static byte[] toBytes(final String content) {
		return content == null ? null : content.getBytes();
	}

	private CycriptClient() {}

	private boolean open(final String host, final int port) {
		try {
			socket = new Socket(host, port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());

			// Open counts as successful only if the empty handshake succeeds; otherwise close
			// below releases whatever was created.
			Pair<Boolean, String> ok = exchange(new byte[0]);
			if (ok.getLeft()) {
				return true;
			}
		}
		catch (UnknownHostException e) {
			log.error("Could not reach " + host + ":" + port, e);
		}
		catch (IOException e) {
			log.error("Could not open streams for communicating with " + host + ":" + port, e);
		}
		close();
		return false;
	}

	/**
	 * closeQuietly returns null, so each field is reset, and exchange then sees out as null.
	 */
	private void close() {
		out = closeQuietly(out);
		in = closeQuietly(in);
		socket = closeQuietly(socket);
	}

	private static <T extends Closeable> T closeQuietly(final T closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable t) {
				log.debug("Failed to close a resource " + closeable, t);
			}
		}
		return null;
	}


	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	/**
	 * Takes host and port arguments and sends each line on CR or LF. It stops at end of input or
	 * when a command fails, including after quit.
	 */
	public static void main(String[] args) throws IOException {
		CycriptClient client = CycriptClient.connect(args[0], Integer.parseInt(args[1]));
		if (client == null) {
			return;
		}
		Pair<Boolean, String> r;
		final StringBuilder sb = new StringBuilder();
		while (true) {
			sb.setLength(0);
			while (true) {
				final int ich = System.in.read();
				if (ich < 0) {
					return;
				}
				if (ich == '\r' || ich == '\n') {
					break;
				}
				sb.append((char)ich);
			}
			r = client.sendCommand(sb.toString());
			if (!r.getLeft()) {
				break;
			}
			System.out.println(r.getRight());
		}

	}
}
