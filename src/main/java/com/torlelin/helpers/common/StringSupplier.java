package com.torlelin.helpers.common;

/**
 * Gives a string on request.
 */
public interface StringSupplier {
	/**
	 * The string is asked for only when needed, so it can be worked out late.
	 */
	String getValue();
}
