package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

/**
 * Status {@code 0} marks success.
 */
public class CommandResponse {
	public final int status;
	public final Object value;

	public CommandResponse(int status, Object value) {
		this.status = status;
		this.value = value;
	}

	/**
	 * The value may be null when a command never set a result.
	 */
	public static CommandResponse success(Object value) {
		return new CommandResponse(0, value);
	}

	public static CommandResponse failure() {
		// A generic failure reports unknown error (13), not a specific status such as no such element.
		return new CommandResponse(ErrorCode.UNHANDLED_ERROR.code, null);
	}

	public static CommandResponse fromError(ErrorCode error) {
		// Sends only the numeric code; the message and HTTP status stay in ErrorCode.
		return new CommandResponse(error.code, null);
	}
}
