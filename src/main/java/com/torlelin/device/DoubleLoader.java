/*
 * Groups a screen's width and height with the double-valued bounds of all its elements.
 */
package com.torlelin.device;

public class DoubleLoader {
    int screenWidth;
	int screenHeight;
	DoubleClientRectPoss[] allElements;
}
