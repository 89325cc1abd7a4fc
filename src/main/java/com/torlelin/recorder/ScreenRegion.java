/*
 * Keeps a rectangle over a source image and serves the cropped image, cached until the image, the
 * rectangle or its size changes. The resize methods ignore a request that fits and is smaller than
 * the current size, and clamp growth to the image edge.
 */
package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class ScreenRegion {

	private BufferedImage sourceImage;
	private BufferedImage cachedImage = null;
	private Rectangle bounds;

	public void setSourceImage(BufferedImage sourceImage) {
		this.sourceImage = sourceImage;
		cachedImage = null;
		// The rectangle defaults to the whole image only on the first call; later images keep the
		// current rectangle.
		if (bounds == null) {
			bounds = new Rectangle(0, 0, sourceImage.getWidth(), sourceImage
					.getHeight());
		}
	}

	/**
	 * The crop is cached until a resize, setSourceImage or setBounds clears it.
	 */
	public BufferedImage getImage() {
		if (cachedImage == null) {
			cachedImage = ImageUtils.crop(sourceImage,
					bounds);
		}
		return cachedImage;
	}
	
	public int getHeight() {
		return bounds.height;
	}
	
	public int getWidth() {
		return bounds.width;
	}

	/**
	 * Stores the caller's rectangle itself, so later resize calls change that same object.
	 */
	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
		cachedImage = null;
	}

	/**
	 * Example with image width 100, x 10 and width 50: resizeWidth(60, 1) sets 61 and returns 60;
	 * (95, 1) clamps to 90; (40, 1) changes nothing and returns 40.
	 */
	public int resizeWidth(int width, int sign) {
		if (width < 0) {
			return 0;
		}
		if (bounds.x + width > sourceImage.getWidth()) {
			width = sourceImage.getWidth() - bounds.x;
		} else {
			if (width < bounds.width) {
				return width;
			}
		}
		bounds.width = width;
		if (bounds.x + bounds.width + sign < sourceImage.getWidth()) {
			bounds.width += sign;
		} else {
			bounds.width = sourceImage.getWidth() - bounds.x;
		}
		cachedImage = null;
		return width;
	}

	public int resizeHeight(int height, int sign) {
		if (height < 0) {
			return 0;
		}
		if (bounds.y + height > sourceImage.getHeight()) {
			height = sourceImage.getHeight() - bounds.y;
		} else {
			if (height < bounds.height) {
				return height;
			}
		}
		bounds.height = height;
		if (bounds.y + bounds.height + sign < sourceImage.getHeight()) {
			bounds.height += sign;
		} else {
			bounds.height = sourceImage.getHeight() - bounds.y;
		}
		cachedImage = null;
		return height;
	}
}
