/*
 * Orders WebElements in reading order, top to bottom by y and then left to right by x.
 */
package com.torlelin.device;

import java.util.Comparator;

import org.openqa.selenium.WebElement;

class ElementLocationComparator implements Comparator {
    final BaseIosDevice device;

    ElementLocationComparator(BaseIosDevice device) {
        this.device = device;
    }

	/**
	 * Elements at (10,50) and (5,80) compare as -1 because 50 < 80; at equal y the x decides, and
	 * an equal location gives 0.
	 */
	public int compareByLocation(WebElement e1, WebElement e2) {
		if (e1.getLocation().y > e2.getLocation().y) {
			return 1;
		} else if (e1.getLocation().y < e2.getLocation().y) {
			return -1;
		} else if (e1.getLocation().x > e2.getLocation().x) {
			return 1;
		} else if (e1.getLocation().x < e2.getLocation().x) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Raw Comparator, so a non-WebElement argument fails with ClassCastException.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		return compareByLocation((WebElement) o1, (WebElement) o2);
	}
}
