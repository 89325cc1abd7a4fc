/*
 * Plain data record of a screenshot source's port, quality, dimensions and state flags; toString
 * prints them all, with size as width x height.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class DataFromValeriaScreenShoter {
	public int port, quality, width, height;
	boolean isValeria, isAlive, loadedWithImage;

	@Override
	public String toString() {
		return "port=" + port + ", quality=" + quality + ", isValeria=" + isValeria + ", isAlive=" + isAlive + ", " +
			"loadedWithImage=" + loadedWithImage + ", " +
			"dimension=" + width + "x" + height;
	}
}
