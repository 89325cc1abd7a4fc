/*
 * Captures the local desktop's default screen through AWT Robot and wraps it in a DeviceFrame tied
 * to the WindowsDevice instance. Every call takes a new capture, and forceCaptureScreen does not
 * change that.
 */
package com.torlelin.image;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class ScreenCapturer implements ScreenProvider {

    public DeviceFrame captureScreen(boolean forceCaptureScreen) {
        try {
            BufferedImage scr = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
            return new DeviceFrame(scr, -1, WindowsDevice.getInstance());
        } catch (Exception e) {
        	// Robot creation fails with a checked AWTException in a headless environment; this
        	// method rethrows any such failure unchecked.
        	throw new RuntimeException(e);
        }
	}

	@Override
	public Dimension getScreenSize() {
		// Reads the size from the toolkit on each call, so it follows display changes.
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	@Override
	public Frame2 getScreen(boolean forceCaptureScreen) {
		return captureScreen(forceCaptureScreen);
	}

}
