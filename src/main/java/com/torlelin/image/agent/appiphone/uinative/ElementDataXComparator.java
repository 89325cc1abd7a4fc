/*
 * Orders ElementData entries by rectangle x alone. TextDumper uses it to sort each row left to
 * right.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class ElementDataXComparator implements Comparator{

	public int compareByX(ElementData b1, ElementData b2){
		int x1 = b1.rec.x;
		int x2 = b2.rec.x;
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
		return compareByX((ElementData)first,(ElementData)second);
	}
	
}
