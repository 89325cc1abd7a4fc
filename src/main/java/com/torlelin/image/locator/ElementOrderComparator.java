/*
 * Orders dump nodes by screen position so that XPath query results can come back sorted: top edge
 * first, then left edge, then area. Nodes without screen bounds sort before nodes that have them.
 */
package com.torlelin.image.locator;

import java.util.Comparator;

import com.torlelin.device.dump.DumpNode;

class ElementOrderComparator implements Comparator {

	final XPathFinder finder;

	ElementOrderComparator(XPathFinder finder) {
		this.finder = finder;
	}

	public int compareByPosition(DumpNode o1, DumpNode o2){
		// sort by screen bounds, primarily by y, then by x, then by area
		if (o1.getScreenBounds()!=null && o2.getScreenBounds()!=null) {
			final int y1 = o1.getScreenBounds().y;
			final int y2 = o2.getScreenBounds().y;
			if (y1<y2)
				return -1;
			else
				if (y1>y2)
					return 1;
			final int x1 = o1.getScreenBounds().x;
			final int x2 = o2.getScreenBounds().x;
			if (x1<x2)
				return -1;
			else
				if (x1>x2)
					return 1;
			// Area is height times width. For example, with equal y and x, a 10x20 box (200) sorts
			// before a 15x15 box (225).
			final int sz1 = o1.getScreenBounds().height*o1.getScreenBounds().width;
			final int sz2 = o2.getScreenBounds().height*o2.getScreenBounds().width;
			if (sz1<sz2)
				return -1;
			else
				if (sz1>sz2)
					return 1;
			return 0;
		} else {
			if (o1.getScreenBounds()==null && o2.getScreenBounds()==null)
				return 0;
			// Exactly one side lacks bounds at this point, and that side sorts first.
			return o1.getScreenBounds()==null? -1 : 1;
		}
	}
	
	@Override
	public int compare(Object o1, Object o2){
		// Raw Comparator, so any element that is not a DumpNode fails here with a
		// ClassCastException.
		return compareByPosition((DumpNode)o1, (DumpNode)o2);
	}
}
