/*
 * Checked exception for authentication failures, carrying a message and cause.
 */
package com.torlelin.lcmt.connect;

@SuppressWarnings("serial")
public class AuthenticationException extends Exception {

	public AuthenticationException(String msg, Throwable e) {
		super(msg, e);
	}
}
