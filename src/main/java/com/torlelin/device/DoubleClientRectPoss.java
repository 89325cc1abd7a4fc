/*
 * Element bounds held as doubles, convertible to the integer ClientRectPoss.
 */
package com.torlelin.device;

class DoubleClientRectPoss {
	double left;
	double right;
	double top;
	double height;
	double bottom;
	double width;

	public ClientRectPoss toInt() {
		// Rounds half up: 2.5 gives 3 and -2.5 gives -2.
		return new ClientRectPoss((int) Math.round(left), (int) Math.round(right), 
				(int) Math.round(top), (int) Math.round(height), 
				(int) Math.round(bottom), (int) Math.round(width));
	}
}
