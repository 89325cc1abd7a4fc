/*
 * Orders points by y first and by x only on ties, so a sorted list reads top to bottom, then left
 * to right. For example, (9,1) sorts before (0,2).
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.Comparator;

class PointComparator implements Comparator {

	PointComparator(ClickPointCache clickPointCache) {
		owner = clickPointCache;
	}

	/**
	 * Returns 0 only when both coordinates are equal.
	 */
	public int comparePoints(Point p1, Point p2) {
		if (p1.y > p2.y)
			return 1;
		else if (p1.y < p2.y)
			return -1;

		if (p1.x > p2.x)
			return 1;
		else if (p1.x < p2.x)
			return -1;

		return 0;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return comparePoints((Point) o1, (Point) o2);
	}

	final ClickPointCache owner;
}
