package com.torlelin.ui.element;

import java.awt.Point;

/**
 * A line segment on the screen, from a start point to an end point.
 */
public final class FiniteLine {
	/**
	 * Point is mutable, so both points are copied on the way in and on the way out.
	 */
	private final Point start;
	private final Point end;

	private FiniteLine(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Point getStart() {
		// A copy, so a caller changing it cannot move this line.
		return new Point(start);
	}

	public Point getEnd() {
		return new Point(end);
	}

	public static final class Builder {
		/**
		 * Any coordinate that is never set stays 0.
		 */
		private int startX, startY, endX, endY;

		public Builder setStartX(int x) {
			startX = x;
			return this;
		}

		public Builder setStartY(int y) {
			startY = y;
			return this;
		}

		public Builder setEndX(int x) {
			endX = x;
			return this;
		}

		public Builder setEndY(int y) {
			endY = y;
			return this;
		}

		public FiniteLine build() {
			return new FiniteLine(new Point(startX, startY), new Point(endX, endY));
		}
	}
}
