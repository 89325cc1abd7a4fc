/*
 * Callbacks a search thread calls when it starts and finishes, with its shared state.
 */
package com.torlelin.image;

public interface ImageSearchListener {
	void onStarted(ImageSearchThread searchThread);
	void onFinished(ImageSearchThread searchThread, ImageSearchState state);
}
