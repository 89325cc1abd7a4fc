/*
 * Orders DumpNode values by screen bounds for sorting query results. Smaller y comes first, then
 * smaller x, then smaller width times height, and only equal y, x and area compare as 0. Nodes
 * without screen bounds sort before all nodes that have them, and two such nodes compare equal.
 */
package com.torlelin.image.locator;

import java.util.Comparator;

import com.torlelin.device.dump.DumpNode;

/**
 * Orders elements by screen position: top first, then left, then smaller area.
 *
 */
class ElementOrderComparator2 implements Comparator {

    final ElementFinder finder;

    ElementOrderComparator2(ElementFinder finder) {
        this.finder = finder;
    }

    /**
     * Example: (10, 50, 20, 20) sorts before (40, 50, 5, 5) because y ties and 10 < 40; area is
     * consulted only when both x and y tie.
     */
    public int compareByPosition(DumpNode p, DumpNode p1) {
        if (p.getScreenBounds() != null && p1.getScreenBounds() != null) {
            int y1 = p.getScreenBounds().y;
            int y2 = p1.getScreenBounds().y;
            if (y1 < y2) {
                return -1;
            } else if (y1 > y2) {
                return 1;
            } else {
                int x1 = p.getScreenBounds().x;
                int x2 = p1.getScreenBounds().x;
                if (x1 < x2) {
                    return -1;
                } else if (x1 > x2) {
                    return 1;
                } else {
                    int area1 = p.getScreenBounds().height * p.getScreenBounds().width;
                    int area2 = p1.getScreenBounds().height * p1.getScreenBounds().width;
                    if (area1 < area2) {
                        return -1;
                    } else if (area1 > area2) {
                        return 1;
                    } else {
                        // same position and area
                        return 0;
                    }
                }
            }
        } else if (p.getScreenBounds() == null && p1.getScreenBounds() == null) {
            return 0;
        } else {
            if (p.getScreenBounds() == null) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * This is a raw Comparator, so a non-DumpNode argument fails with ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareByPosition((DumpNode) o1, (DumpNode) o2);
    }
}
