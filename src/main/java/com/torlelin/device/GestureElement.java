package com.torlelin.device;

/**
 * A gesture's point inside a web view, with the top offset to take off and whether the element's
 * cached location must be read again.
 */
public class GestureElement {
	private final int x;
	private final int y;
	private final int topOffset;
	private final boolean clearLocation;

	/**
	 * Only a value holder. The top offset and the clear flag are stored here for callers to apply.
	 */
	public GestureElement(int x, int y, int topOffset, boolean clearLocation) {
		this.x = x;
		this.y = y;
		this.topOffset = topOffset;
		this.clearLocation = clearLocation;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getTopOffset() {
		return topOffset;
	}

	public boolean shouldClearLocation() {
		return clearLocation;
	}
}
