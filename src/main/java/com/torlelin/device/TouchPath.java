/*
 * Holds a touch start and end point plus a mirror point that reflects the end vertically through
 * the start, keeping the start's x. For s=(100,500) and e=(100,300), the mirror is (100,700).
 * toString shows only the start.
 */
package com.torlelin.device;

import java.awt.Point;

class TouchPath {
	private Point start = null;
	private Point mirror = null;
	private Point end = null;
	private boolean reverse = true;
	
	public TouchPath(Point s, Point e, boolean reverse) {
		start = s;
		end = e;
		mirror = new Point(s.x, 2 * s.y - e.y);
		this.reverse = reverse;
	}
	
	public Point getStart() {
		return start;
	}
	public Point getEnd() {
		return end;
	}
	public Point getMirror() {
		return mirror;
	}
	
	public boolean isReverse() {
		return this.reverse;
	}
	@Override
	public String toString() {
		return "[" + start.getX() + "," + start.getY() +"]";
	}
}
