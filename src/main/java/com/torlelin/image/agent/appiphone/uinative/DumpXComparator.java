/*
 * Orders dump nodes by the left edge of their screen bounds alone, so nodes at the same x compare
 * equal.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.DumpNode;

import java.util.Comparator;

final class DumpXComparator implements Comparator{

	public int compareByX(DumpNode b1, DumpNode b2){
		int x1 = b1.getScreenBounds().x;
		int x2 = b2.getScreenBounds().x;
		if (x1 < x2){
			return -1;
		} else if (x1 > x2){
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int compare(Object first, Object second) {
		return compareByX((DumpNode)first,(DumpNode)second);
	}
	
}
