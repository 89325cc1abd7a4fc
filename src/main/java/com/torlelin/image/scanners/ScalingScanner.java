package com.torlelin.image.scanners;

import com.torlelin.image.DetectionResult;
import com.torlelin.image.ImageItem;
import com.torlelin.image.matching.BaseMatcher;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Scanner that tries the template at each of its generated scales and reports the first that matches.
 */
public class ScalingScanner extends BaseMatcher {
	private static final ScalingScanner instance = new ScalingScanner();

	private ScalingScanner() {
		super("Scaling", Mode.COLOR, 24);
	}

	public static ScalingScanner getInstance() {
		return instance;
	}

	@Override
	public DetectionResult match(BufferedImage image, ImageItem template, Point loc) {
		// Scales are generated on the template itself the first time they are needed.
		List<ImageItem> scales = template.getScales();
		if (scales == null || scales.isEmpty()) {
			template.generateScales();
			scales = template.getScales();
		}
		if (scales == null || scales.isEmpty()) {
			// With no scales at all, the template is matched at its own size.
			return super.match(image, template, loc);
		}
		// The first scale in list order that matches wins, not the best one.
		for (ImageItem scale : scales) {
			DetectionResult r = super.match(image, scale, loc);
			if (r.found) {
				return r;
			}
		}
		return DetectionResult.EMPTY;
	}
}
