/*
 * Unchecked exception that carries only a message, for a failed application launch.
 */
package com.torlelin.image.agent.appiphone;

public class LaunchFailException extends RuntimeException {

	public LaunchFailException(String message) {

		super(message);
	}

}
