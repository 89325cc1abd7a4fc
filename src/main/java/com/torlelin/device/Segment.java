/*
 * Pair of start and end points. toString prints the coordinates as doubles, so (1,2) to (3,4)
 * gives "[1.0,2.0] -> [3.0,4.0]".
 */
package com.torlelin.device;

import java.awt.Point;

class Segment {
	
	private Point start = null;
	private Point end = null;
	
	public Segment (Point start, Point end) {
		this.start = start;
		this.end = end;
	}
	
	public Point getStart() {
		return start;
	}
	
	public Point getEnd() {
		return end;
	}
	
	
	@Override
	public String toString() {
		return "[" + start.getX() + "," + start.getY() + "] -> [" + end.getX() + "," + end.getY() + "]"; 
	}
}
