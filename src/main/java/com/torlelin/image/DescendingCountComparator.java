/*
 * Orders ColorCount entries by count, largest first; for counts 3 and 5, it returns 5-3=2, so 3
 * sorts after 5.
 */
package com.torlelin.image;

import java.util.Comparator;

final class DescendingCountComparator implements Comparator {
	public int compareCountDescending(ColorCount cc1, ColorCount cc2) {
		return cc2.count - cc1.count;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return this.compareCountDescending((ColorCount) o1, (ColorCount) o2);
	}
}
