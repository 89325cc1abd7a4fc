package com.torlelin.logging.timing;

/**
 * Something that blocks until it is done or gives up.
 */
public interface Waitable {
	/**
	 * Returns nothing, so a caller cannot tell done from given up.
	 */
	void waitFor();
}
