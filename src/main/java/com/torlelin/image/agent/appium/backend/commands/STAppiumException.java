/*
 * Unchecked exception carrying an ErrorCode; BaseCommand.execute turns it into a response with
 * that code.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

public class STAppiumException extends RuntimeException {
	public final ErrorCode error;

	public STAppiumException(ErrorCode error) {
		this.error = error;
	}
}
