package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

class PointXComparator implements Comparator {
	
	/**
	 * the text line that created this comparator
	 */
	final RecognizedText owner;
	
	
	/**
	 * @param owner the owner instance of this Comparator implementation
	 */
	PointXComparator(RecognizedText owner) {
		this.owner  = owner;
	}
	
	public int compareByX(Point p1, Point p2) {
		// Subtraction of x values orders points left to right; this works for screen coordinates
		// of ordinary size.
		return p1.x - p2.x;
	}

	
	@Override
	public int compare(Object o1, Object o2) {
		return this.compareByX((Point) o1, (Point) o2);
	}

}
