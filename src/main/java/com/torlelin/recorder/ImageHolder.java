/*
 * Mutable bundle of a screen image with its device type and dump selector; width and height hold
 * -1 until assigned.
 */
package com.torlelin.recorder;

import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagestudio.model.DeviceType;

import java.awt.image.BufferedImage;

public class ImageHolder {
	public BufferedImage image;
	public DeviceType deviceType;

	public DumpSelector imageFormat = null;
	public int width = -1;
	public int height = -1;
}
