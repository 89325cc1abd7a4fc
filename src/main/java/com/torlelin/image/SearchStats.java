/*
 * Plain holder of search offsets and counters, all public and starting at zero.
 */
package com.torlelin.image;

public class SearchStats {
	public int xOffset = 0;
	public int yOffset = 0;
	public int zOffset = 0;
	public int total = 0;
	public int bestCount = 0;
}
