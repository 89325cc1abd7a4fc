/*
 * Red, green, blue and alpha parts of a color, held as doubles.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class IosColor {
	public double green;
	public double red;
	public double blue;
	public double alpha;
}
