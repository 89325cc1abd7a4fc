/*
 * X and y of a frame origin, with a readable toString.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class AFPoint {
	public double x;
	public double y;
	@Override
	public String toString(){
		return "x: "+x+", y: "+y;
	}

}
