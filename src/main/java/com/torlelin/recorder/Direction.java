/*
 * Four screen directions, each with a unit step of -1 or +1 and a flag for the vertical axis.
 */
package com.torlelin.recorder;

public enum Direction {

	Left(-1, false), Right(1, false), Up(-1, true), Down(1, true);

	/**
	 * A zero delta counts as negative, giving Left or Up.
	 */
	public static Direction fromDelta(int delta, boolean vertical) {
		if (vertical) {
			if (delta > 0) {
				return Down;
			} else {
				return Up;
			}
		} else {
			if (delta > 0) {
				return Right;
			} else {
				return Left;
			}
		}
	}

	private Direction(int delta, boolean vertical) {
		this.vertical = vertical;
		this.delta = delta;
	}

	private final int delta;
	private final boolean vertical;

	public int getDelta() {
		return delta;
	}

	public boolean isVertical() {
		return this.vertical;
	}
}
