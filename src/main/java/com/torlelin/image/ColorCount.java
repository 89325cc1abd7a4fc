/*
 * Pairs a color with a tally; it starts as null and zero.
 */
package com.torlelin.image;

import java.awt.Color;

class ColorCount {
	public Color color = null;
	public int count = 0;
}
