package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.DeviceFrame;

/**
 * A source of the device's screen frames.
 */
public interface ScreenReader {
	/**
	 * WPDeviceImpl calls init once right after creating the reader and close when the device
	 * closes.
	 */
	void init();

	DeviceFrame getFrame(boolean imageRequestOnly);

	void close();
}
