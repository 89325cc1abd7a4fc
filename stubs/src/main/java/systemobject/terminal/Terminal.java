package systemobject.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the systemobject terminal library (no registry serves it): a connection with an
 * input and an output stream; text is sent, and the output is read until a command-end prompt
 * appears or the time is up.
 */
public abstract class Terminal {
	protected InputStream in;
	protected OutputStream out;
	private List<Prompt> prompts = new ArrayList<>();
	private String result = "";

	public abstract void connect() throws Exception;

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract String getConnectionName();

	public void setPrompts(List<Prompt> prompts) {
		this.prompts = prompts;
	}

	public void sendString(String string, boolean echo) {
		try {
			out.write(string.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads until the output ends with a command-end prompt; true when it came, false when the time
	 * ran out. What was read is kept as the result.
	 */
	public boolean waitForPrompt(long timeout) {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + timeout;
		try {
			while (System.currentTimeMillis() < end) {
				if (in.available() > 0) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					read.write(b);
					String text = read.toString(StandardCharsets.UTF_8);
					for (Prompt p : prompts) {
						if (p.isCommandEnd() && p.getPrompt() != null && text.trim().endsWith(p.getPrompt())) {
							result = text;
							return true;
						}
					}
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		result = read.toString(StandardCharsets.UTF_8);
		return false;
	}

	public String getResult() {
		return result;
	}
}
