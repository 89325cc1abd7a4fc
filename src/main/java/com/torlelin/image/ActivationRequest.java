package com.torlelin.image;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.agent.InternalException;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Grabs the primary desktop screen of the Windows device as a device frame, numbered in order.
 */
class ActivationRequest {

	/**
	 * Shared by every instance, so frame numbers keep rising across requests; the first frame is
	 * numbered 1.
	 */
	private static final AtomicInteger frameIndex = new AtomicInteger();

	DeviceFrame createFrame(boolean includeContent) {
		try {
			// Only the primary screen's size, from the origin, is grabbed; other monitors lie
			// outside this area.
			Rectangle area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			return new DeviceFrame(new Robot().createScreenCapture(area), frameIndex.incrementAndGet(), WindowsDevice.getInstance());
		} catch (AWTException | RuntimeException e) {
			// A failure to create the Robot and any runtime error during capture both surface as
			// one device-interaction error.
			throw new InternalException(e, "Failed to capture the screen", InternalException.DEVICE_INTERACTION);
		}
	}
}
