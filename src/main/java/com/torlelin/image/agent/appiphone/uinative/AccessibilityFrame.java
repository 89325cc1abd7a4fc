/*
 * Screen rectangle of an element as origin plus size; UIElement.collectElementIn skips an element
 * whose frame, origin or size is null.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class AccessibilityFrame {
	public AFDimension size;
	public AFPoint origin;

	public AFDimension getSize() {
		return size;
	}

	public void setSize(AFDimension size) {
		this.size = size;
	}

	public AFPoint getOrigin() {
		return origin;
	}

	public void setOrigin(AFPoint origin) {
		this.origin = origin;
	}

}
