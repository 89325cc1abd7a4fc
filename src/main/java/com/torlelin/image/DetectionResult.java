/*
 * Holds one match outcome: whether found, the matched template and its location.
 */
package com.torlelin.image;

import java.awt.Point;

public class DetectionResult {
	public boolean found = false;
	public ImageItem template;
	public static DetectionResult EMPTY = new DetectionResult();
	
	public Point location=			null;
}
