/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.torlelin.device;

public class WrongConfigurationException extends RuntimeException {
	public WrongConfigurationException(String msg) {
		super(msg);
	}
}
