/*
 * Unchecked exception carrying only a message, signalling that a command was ignored.
 */
package com.torlelin.image.deviceactions.analyzer;

public class CommandIgnoredException extends RuntimeException {

	private static final long serialVersionUID = -5306451608318463291L;
	
	public CommandIgnoredException(String msg) {
		super(msg);
	}
}
