package com.torlelin.image.matching;

import com.torlelin.image.DetectionResult;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ImageMatcher;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Pixel matcher: the template is found at a location when at least its similarity percent of pixels
 * agree with the image there, within the matcher's per-channel tolerance. Subclasses choose how pixels
 * are compared.
 */
public class BaseMatcher implements ImageMatcher {
	public enum Mode {
		/** each RGB channel within tolerance */
		COLOR,
		/** brightness within tolerance */
		GRAY,
		/** same side of the middle brightness (dark text on light or the reverse) */
		BINARY,
		/** as COLOR, but template pixels of its main (background) colour are not compared */
		FOREGROUND
	}

	/**
	 * Default instance: COLOR with tolerance 24.
	 */
	private static final BaseMatcher instance = new BaseMatcher("base", Mode.COLOR, 24);

	private final String name;
	private final Mode mode;
	private final int tolerance;

	protected BaseMatcher(String name, Mode mode, int tolerance) {
		this.name = name;
		this.mode = mode;
		this.tolerance = tolerance;
	}

	public static BaseMatcher getInstance() {
		return instance;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The template's pixels, row by row. */
	@Override
	public Object getKey(ImageItem t) {
		BufferedImage img = t.getImage();
		// Row-major ARGB pixels, width * height long, or null when there is no image.
		return img == null ? null : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Override
	public DetectionResult match(BufferedImage image, ImageItem template, Point loc) {
		Object key = template.getRecognitionResult();
		BufferedImage timg = template.getImage();
		if (timg == null) {
			return DetectionResult.EMPTY;
		}
		// A cached int[] key is used when present; otherwise the pixels are read again on every
		// call.
		int[] tp = key instanceof int[] ? (int[]) key : (int[]) getKey(template);
		int w = timg.getWidth(), h = timg.getHeight();
		// The template must lie wholly inside the image at loc. A cached key whose length does not
		// fit the image also gives no match.
		if (loc.x < 0 || loc.y < 0 || loc.x + w > image.getWidth() || loc.y + h > image.getHeight()
				|| tp.length != w * h) {
			return DetectionResult.EMPTY;
		}
		// Alpha is dropped, so only RGB is compared with the background colour.
		int bg = template.getMainColor() & 0xffffff;
		int compared = 0;
		for (int p : tp) {
			if (mode != Mode.FOREGROUND || (p & 0xffffff) != bg) {
				compared++;
			}
		}
		// Similarity of 0 or less means 100 (exact), and values above 100 are capped. With 400
		// compared pixels and 95%, allowed = 400 * 5 / 100 = 20, so the 21st miss fails. The long
		// multiply avoids int overflow.
		int sim = template.getSimilarity() <= 0 ? 100 : Math.min(100, template.getSimilarity());
		long allowed = (long) compared * (100 - sim) / 100;
		long misses = 0;
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			image.getRGB(loc.x, loc.y + y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int t = tp[y * w + x];
				if (mode == Mode.FOREGROUND && (t & 0xffffff) == bg) {
					continue;
				}
				// Stops at the first miss past the allowance, without scanning the rest.
				if (!same(t, row[x]) && ++misses > allowed) {
					return DetectionResult.EMPTY;
				}
			}
		}
		DetectionResult r = new DetectionResult();
		// A template made entirely of background colour compares nothing and is never found.
		r.found = compared > 0;
		r.template = template;
		r.location = new Point(loc);
		return r;
	}

	private boolean same(int a, int b) {
		switch (mode) {
		case GRAY:
			return Math.abs(gray(a) - gray(b)) <= tolerance;
		case BINARY:
			// Threshold 128: gray 127 counts as dark and 128 as light.
			return (gray(a) < 128) == (gray(b) < 128);
		default:
			// COLOR and FOREGROUND both compare each RGB channel; alpha is ignored.
			return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= tolerance
					&& Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= tolerance
					&& Math.abs((a & 0xff) - (b & 0xff)) <= tolerance;
		}
	}

	private static int gray(int rgb) {
		// Weights 30/59/11 sum to 100, so white gives 255 and black 0; integer division truncates.
		return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
	}
}
