/*
 * Scales every coordinate and size of a rectangle by one factor, truncating each to int; the
 * rotated and screenSize constructor arguments are accepted but not kept.
 */
package com.torlelin.device;

import com.torlelin.rect.RectTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

class ScaleRectTransform implements RectTransform {
    private double scale;

    ScaleRectTransform(double scale, boolean rotated, Dimension screenSize) {
        super();
        this.scale = scale;
    }

    @Override
    public Rectangle transform(Rectangle r) {
        int x = r.x;
        int y = r.y;
        int width = r.width;
        int height = r.height;
        double scaledX = x * scale;
        double scaledY = y * scale;
        double scaledWidth = width * scale;
        double scaledHeight = height * scale;
        // Scale 0.75 on (10,10,3,3) gives (7,7,2,2), because 7.5 and 2.25 truncate.
        return new Rectangle((int) scaledX, (int) scaledY, (int) scaledWidth, (int) scaledHeight);
    }
}
