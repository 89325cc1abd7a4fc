package com.torlelin.helpers.common;

/**
 * Gives an object on request.
 */
public interface ObjectSupplier {
	/**
	 * Each call may give a new or the same object; this interface does not say which.
	 */
	Object get();
}
