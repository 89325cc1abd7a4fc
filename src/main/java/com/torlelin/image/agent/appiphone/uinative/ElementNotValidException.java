/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class ElementNotValidException extends RuntimeException{

	public ElementNotValidException(String string) {
		super(string);
	}

}
