/*
 * Holds a web page rectangle, its scroll state and offset, a device pixel ratio, and an optional
 * scroll area. It can only be built through the protected constructor, which overwrites the -1
 * ratio default. The scroll area stays null until setScrollArea is called.
 * NativeCoordinateSystem.update divides by getWidth, so a zero width yields an infinite scale
 * there.
 */
package com.torlelin.device;

import java.awt.Rectangle;

public class WebCoordinateSystem {
	Rectangle rect = new Rectangle();
	int scrollOffset = 0;
	boolean scrolled = false;
	double devicePixelRatio = -1;
	Rectangle scrollArea = null;

	protected WebCoordinateSystem(int xArg, int yArg, int widthArg, int heightArg,
			boolean scrolledArg, int scrollOffsetArg, double devicePixelRatioArg) {
		rect.x = xArg;
		rect.y = yArg;
		rect.width = widthArg;
		rect.height = heightArg;
		devicePixelRatio = devicePixelRatioArg;
		scrolled = scrolledArg;
		scrollOffset = scrollOffsetArg;
	}
	
	protected boolean isScrolled() {
		return scrolled;
	}
	
	protected void setScrollArea(Rectangle scrollAreaArg) {
		scrollArea = scrollAreaArg;
	}
	
	public int getWidth() {
		return rect.width;
	}
	
	public int getY() { 
		return rect.y;
	}

	public int getX() {
		return rect.x;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Web Coordinate system, ");
		sb.append("rectangel: " + rect + ", ");
		if (scrolled) {
			sb.append("is scrolled by " + scrollOffset);
		} else {
			sb.append("not scrolled");
		}
		return sb.toString();
	}

}
