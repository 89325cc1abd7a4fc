/*
 * Orders ElementData entries by rectangle y, then x, then area with the smallest first. TextDumper
 * uses it to sort collected text before grouping it into rows.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class ElementDataPositionComparator implements Comparator{

	public int compareByPosition(ElementData b1, ElementData b2){
		int y1 = b1.rec.y;
		int y2 = b2.rec.y;
		if (y1 < y2){
			return -1;
		}else if (y1 > y2){
			return 1;
		}else{
			int x1 = b1.rec.x;
			int x2 = b2.rec.x;
			if (x1 < x2){
				return -1;
			}else if (x1 > x2){
				return 1;
			}else{
				// Same top-left corner: a 10x20 box (area 200) sorts before a 30x10 box (area
				// 300).
				int area1 = b1.rec.height * b1.rec.width;
				int area2 = b2.rec.height * b2.rec.width;
				if (area1 < area2){
					return -1;
				}else if (area1 > area2){
					return 1;
				}
			}
		}
		return 0;
	}

	@Override
	public int compare(Object first, Object second) {
		return compareByPosition((ElementData)first,(ElementData)second);
	}
	
}
