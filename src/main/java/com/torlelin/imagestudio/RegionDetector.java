package com.torlelin.imagestudio;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Finds the bounds of the screen element around a seed area of a screenshot: the seed grows side
 * by side while the next row or column stays within the color tolerance of the seed's center
 * color (an element's plain face), up to maxGrowth pixels a side; the border margin is then added.
 * A region narrower or lower than minSize is no detection.
 */
public class RegionDetector {

	private final BufferedImage image;
	private final Rectangle seed;
	private final int tolerance;
	private final int minSize;
	private final int maxGrowth;
	private final int border;
	private Rectangle region = null;

	public RegionDetector(BufferedImage image, Rectangle seed, int tolerance, int minSize, int maxGrowth, int border) {
		this.image = image;
		this.seed = seed;
		this.tolerance = tolerance;
		this.minSize = minSize;
		this.maxGrowth = maxGrowth;
		this.border = border;
	}

	public boolean start() {
		return detect(true);
	}

	/** With clip set, the region is cut to the image. */
	public boolean detect(boolean clip) {
		region = null;
		Rectangle bounds = new Rectangle(image.getWidth(), image.getHeight());
		// A seed partly off the image is cut to it. A seed wholly off gives no detection.
		Rectangle r = seed.intersection(bounds);
		if (r.isEmpty()) {
			return false;
		}
		// The reference colour comes from the centre of the clipped seed.
		int color = image.getRGB(r.x + r.width / 2, r.y + r.height / 2);
		int left = r.x, top = r.y, right = r.x + r.width - 1, bottom = r.y + r.height - 1;
		// Left and right grow first over the seed's rows. Top and bottom then test the full
		// widened span.
		for (int i = 0; i < maxGrowth && left > 0 && columnMatches(left - 1, top, bottom, color); i++) {
			left--;
		}
		for (int i = 0; i < maxGrowth && right < bounds.width - 1 && columnMatches(right + 1, top, bottom, color); i++) {
			right++;
		}
		for (int i = 0; i < maxGrowth && top > 0 && rowMatches(top - 1, left, right, color); i++) {
			top--;
		}
		for (int i = 0; i < maxGrowth && bottom < bounds.height - 1 && rowMatches(bottom + 1, left, right, color); i++) {
			bottom++;
		}
		// For example, a 10x10 seed at (100,100), grown 5 each way with border 2, gives x 93 and
		// width 24.
		Rectangle found = new Rectangle(left - border, top - border, right - left + 1 + 2 * border, bottom - top + 1 + 2 * border);
		if (clip) {
			// Unclipped, the border may reach past the image edge; growth itself never does.
			found = found.intersection(bounds);
		}
		// The size test counts the border.
		if (found.width < minSize || found.height < minSize) {
			return false;
		}
		region = found;
		return true;
	}

	public Rectangle getRegion() {
		return region;
	}

	private boolean columnMatches(int x, int top, int bottom, int color) {
		for (int y = top; y <= bottom; y++) {
			if (distance(image.getRGB(x, y), color) > tolerance) {
				return false;
			}
		}
		return true;
	}

	private boolean rowMatches(int y, int left, int right, int color) {
		for (int x = left; x <= right; x++) {
			if (distance(image.getRGB(x, y), color) > tolerance) {
				return false;
			}
		}
		return true;
	}

	private static int distance(int a, int b) {
		// The sum of the red, green and blue differences, from 0 to 765. Alpha is ignored.
		return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
				+ Math.abs((a & 0xff) - (b & 0xff));
	}
}
