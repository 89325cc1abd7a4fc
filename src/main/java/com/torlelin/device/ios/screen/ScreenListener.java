package com.torlelin.device.ios.screen;

import java.awt.image.BufferedImage;

/**
 * Receives the screens of an ImageReader2; null tells that no screen could be read.
 */
public interface ScreenListener {

	/**
	 * A null screen is the last call, telling that the stream has ended.
	 */
	void newScreen(BufferedImage screen);
}
