/*
 * Maps a rectangle by a scale factor and, when rotated, by a quarter turn that swaps width and
 * height and measures y from the bottom of screenSize. Values are scaled as doubles and truncated
 * to int only at the end.
 */
package com.torlelin.device;

import com.torlelin.rect.RectTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

class RotatedRectTransform implements RectTransform {
    private double scale;
    private boolean rotated;
    private Dimension screenSize;

    RotatedRectTransform(double scale, boolean rotated, Dimension screenSize) {
        this.scale = scale;
        this.rotated = rotated;
        this.screenSize = screenSize;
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
        if (rotated) {
            int rotatedX = (int) scaledY;
            // Scale 0.5, height 1000 and rect (100,200,40,60) scale to (50,100,20,30), which
            // rotate to (100, 1000-50-20=930, 30, 20).
            int rotatedY = (int) (screenSize.height - scaledX - scaledWidth);
            int rotatedWidth = (int) scaledHeight;
            int rotatedHeight = (int) scaledWidth;
            return new Rectangle(rotatedX, rotatedY, rotatedWidth, rotatedHeight);
        } else {
            return new Rectangle((int) scaledX, (int) scaledY, (int) scaledWidth, (int) scaledHeight);
        }
    }
}
