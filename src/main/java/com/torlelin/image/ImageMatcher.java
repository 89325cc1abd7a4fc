/*
 * Contract for matchers that test one template at one point of an image and return a
 * DetectionResult.
 */
package com.torlelin.image;

import java.awt.Point;
import java.awt.image.BufferedImage;

public interface ImageMatcher {
	Object getKey(ImageItem t); 
	String getName();
	
	DetectionResult match(BufferedImage image, ImageItem template, Point loc);
}
