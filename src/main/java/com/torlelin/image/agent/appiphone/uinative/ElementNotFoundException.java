/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class ElementNotFoundException extends RuntimeException {

	public ElementNotFoundException(String msg) {
		super(msg);
	}

}
