package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Reply of the exec node to a command: the command's id, whether it succeeded and its result or error.
 */
@DontObfuscate
public class Response {

	private String id;
	/**
	 * True means the message holds the result, false means it holds the error.
	 */
	private boolean status;
	private String message;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
