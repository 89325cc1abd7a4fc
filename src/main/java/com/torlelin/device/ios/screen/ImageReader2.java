package com.torlelin.device.ios.screen;

/**
 * A running source of iOS screen images that hands each new screen (or null when the stream ends)
 * to its listener.
 */
public interface ImageReader2 {

	void setListener(ScreenListener listener);

	void close();

	boolean isRunning();

	/**
	 * Frames per second the source should deliver.
	 */
	void setFrameRate(long fps);

	/**
	 * Image quality as a percentage.
	 */
	void setImageQuality(int percentage);
}
