/*
 * Time window lengths a graph can show; GraphSettings.getIntervalMillis maps them to 1, 5 or 15
 * minutes.
 */
package com.torlelin.imagestudio;

public enum Interval {
	min1, min5, min15
}
