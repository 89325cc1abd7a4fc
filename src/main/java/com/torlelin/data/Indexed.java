package com.torlelin.data;

/**
 * Something that carries an index, set once by its owner.
 */
public interface Indexed {
	int getIndex();

	/**
	 * Indexer.IllegalIndex, -1, is the value for no index, so a real index must differ from it.
	 */
	void setIndex(int index);
}
