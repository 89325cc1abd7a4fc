package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

/**
 * Orders element data by top, then left, then area, so reading order is row-major.
 */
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
				int h1 = b1.rec.height * b1.rec.width;
				int h2 = b2.rec.height * b2.rec.width;
				if (h1 < h2){
					return -1;
				}else if (h1 > h2){
					return 1;
				}
			}
		}
		return 0;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareByPosition((ElementData)arg0,(ElementData)arg1);
	}
	
}
