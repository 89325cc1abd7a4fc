package com.torlelin.device;

import java.awt.Point;

/**
 * A pinch around a center point, drawn as a double arrow on recorded frames: one arrow at the
 * given edge point and one at its mirror across the center, pointing at the center when the
 * fingers close in and away from it otherwise.
 */
class GestureSource extends Segment {

	private final boolean inward;

	GestureSource(Point center, Point edge, boolean inward) {
		super(center, edge);
		this.inward = inward;
	}

	public Point getFirstEnd() {
		return getEnd();
	}

	public Point getSecondStart() {
		// The edge point mirrored across the center: center (100, 100) and edge (130, 80) give
		// (70, 120).
		return new Point(2 * getStart().x - getEnd().x, 2 * getStart().y - getEnd().y);
	}

	/**
	 * True when the fingers close in on the center.
	 */
	public boolean getSecondEnd() {
		return inward;
	}
}
