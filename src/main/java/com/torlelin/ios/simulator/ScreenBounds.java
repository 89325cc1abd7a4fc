/*
 * Immutable screen rectangle given by integer position and size, plus a scale factor.
 */
package com.torlelin.ios.simulator;

public class ScreenBounds {

    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final double scale;

    public ScreenBounds(int x, int y, int width, int height, double scale) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
}
