/*
 * Read-only view of one captured device screen image, with its device, timestamp and index.
 */
package com.torlelin.device.screen;

import com.torlelin.image.DeviceDriver;

import java.awt.image.BufferedImage;

public interface Frame2 {

	BufferedImage getImage();

	String getName();

	int getHeight();

	int getWidth();

	DeviceDriver getDevice();

	long getTimestamp();

	int getIndex();

	Frame2 copy();
}
