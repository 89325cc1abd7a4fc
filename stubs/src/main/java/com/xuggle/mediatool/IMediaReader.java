// Stand-in for the Xuggler video library (not served by any registry): reads video frames from a file
// and hands each one to its writers.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IError;

public interface IMediaReader {

	/**
	 * This takes only a writer and returns nothing, unlike Xuggler's, which takes any media
	 * listener and returns whether it was added.
	 */
	void addListener(IMediaWriter writer);

	/**
	 * Reads the next frame; null when one was read, an error at the end of the file or on failure.
	 */
	IError readPacket();
}
