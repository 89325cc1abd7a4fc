package com.torlelin.device.ios;

/**
 * Told of each frame (chunk) of the Valeria screen stream that was received.
 */
interface FrameListener {
	/**
	 * Called once for each frame of the stream that was received.
	 */
	void onFrame(ByteEncodable frame);
}
