package com.torlelin.device;

import java.awt.Rectangle;

/**
 * Where a web view sits on the device screen, its rotation and scale, and an optional mask.
 */
public class ViewportTransform {
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	public final boolean vertical;
	public final int rotation;
	public final double scale;
	/**
	 * The only field that can change after construction. Null means no mask.
	 */
	public Rectangle mask = null;

	public ViewportTransform(int x, int y, int width, int height, boolean vertical, int rotation, double scale) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.vertical = vertical;
		this.rotation = rotation;
		this.scale = scale;
	}

	public void setMask(Rectangle mask) {
		this.mask = mask;
	}
}
