package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

import java.util.UUID;

/**
 * A command sent to the exec node: its type picks the operation, mainThread false makes the server reply
 * "ok" at once and run it in the background; id comes back in the response.
 */
@DontObfuscate
public class Command {

	/**
	 * The type string chooses which operation the exec node runs.
	 */
	private String type;
	/**
	 * Defaults to true, so the node runs the command before it replies unless this is cleared.
	 */
	private boolean mainThread = true;
	/**
	 * Every instance gets a fresh random UUID, which lets a reply be matched to its command.
	 */
	private String id = UUID.randomUUID().toString();

	public Command(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public boolean isMainThread() {
		return mainThread;
	}

	public void setMainThread(boolean mainThread) {
		this.mainThread = mainThread;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return type + "[" + id + "]";
	}
}
