/*
 * Width and height pair, with a readable toString used in element dumps.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class AFDimension {
	public double width;
	public double height;
	@Override
	public String toString(){
		return "w: "+width+", height: "+height;
	}
}
