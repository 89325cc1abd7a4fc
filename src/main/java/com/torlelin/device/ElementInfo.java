/*
 * Plain holder of an element's x and y position and its name; only the name has an accessor.
 */
package com.torlelin.device;

/**
 * holds information about an element .
 */

class ElementInfo {
    int x, y;
    String name;

    ElementInfo(int x, int y, String name) {
        this.x = x;
        this.y = y;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
