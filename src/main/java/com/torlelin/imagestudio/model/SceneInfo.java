/*
 * Read-only view of a captured screen: image, zoom, originating device type, size, file and
 * untyped dump.
 */
package com.torlelin.imagestudio.model;

import java.awt.image.BufferedImage;
import java.io.File;

public interface SceneInfo {

	Object getDumpObject();

	BufferedImage getImage();

	double getZoomFactor();

	DeviceType getOriginator();

	int getWidth();

	int getHeight();

	File getFile();

}
