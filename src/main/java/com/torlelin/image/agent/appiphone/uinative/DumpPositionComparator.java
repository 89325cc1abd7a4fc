/*
 * Orders dump nodes top to bottom by screen y, then left to right by x, then smaller area first.
 * Nodes equal in all three compare as 0.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.DumpNode;

import java.util.Comparator;

final class DumpPositionComparator implements Comparator{

	public int compareByPosition(DumpNode b1, DumpNode b2){
		int y1 = b1.getScreenBounds().y;
		int y2 = b2.getScreenBounds().y;
		if (y1 < y2){
			return -1;
		}else if (y1 > y2){
			return 1;
		}else{
			int x1 = b1.getScreenBounds().x;
			int x2 = b2.getScreenBounds().x;
			if (x1 < x2){
				return -1;
			}else if (x1 > x2){
				return 1;
			}else{
				int area1 = b1.getScreenBounds().height * b1.getScreenBounds().width;
				int area2 = b2.getScreenBounds().height * b2.getScreenBounds().width;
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
		// This is a raw Comparator, so an argument that is not a DumpNode fails the cast.
		return compareByPosition((DumpNode)first,(DumpNode)second);
	}
	
}
