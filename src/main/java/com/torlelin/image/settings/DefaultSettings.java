package com.torlelin.image.settings;

import com.torlelin.image.ImageMatcher;
import com.torlelin.image.scanners.DefaultScanner;

/**
 * The match settings a new template starts with: the default scanner, 97% similarity and no
 * scaling (min and max 0, step 1).
 */
public class DefaultSettings {

	/**
	 * One shared instance with final fields, so no template can change it. Min and max of 0 with
	 * step 1 mean no scaling.
	 */
	private static final DefaultSettings DEFAULT = new DefaultSettings(DefaultScanner.getInstance(), 97, 0, 0, 1);

	private final ImageMatcher scanner;
	private final int similarity;
	private final int min;
	private final int max;
	private final int jump;

	public DefaultSettings(ImageMatcher scanner, int similarity, int min, int max, int jump) {
		this.scanner = scanner;
		this.similarity = similarity;
		this.min = min;
		this.max = max;
		this.jump = jump;
	}

	public static DefaultSettings getDefault() {
		return DEFAULT;
	}

	public ImageMatcher getScanner() {
		return scanner;
	}

	public int getSimilarity() {
		return similarity;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getJump() {
		return jump;
	}
}
