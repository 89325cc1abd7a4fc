package com.torlelin.data;

/**
 * Index values of {@link Indexed} objects.
 */
public final class Indexer {
	/** The index of an object that has none yet. */
	public static final int IllegalIndex = -1;

	/**
	 * Private, so the class holds only its constant and no instances exist.
	 */
	private Indexer() {
	}
}
