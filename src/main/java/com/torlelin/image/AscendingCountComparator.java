/*
 * Orders ColorCount entries by count, smallest first, by subtracting counts; both arguments are
 * cast to ColorCount.
 */
package com.torlelin.image;

import java.util.Comparator;

final class AscendingCountComparator implements Comparator {
	public int compareCountAscending(ColorCount cc1, ColorCount cc2) {
		return cc1.count - cc2.count;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return this.compareCountAscending((ColorCount) o1, (ColorCount) o2);
	}
}
