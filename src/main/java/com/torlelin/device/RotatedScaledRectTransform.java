package com.torlelin.device;

import com.torlelin.rect.RectTransform;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Certain x, y, width and height coordinates need to be transformed when
 * interacting with a device or with its video player. The device image can be
 * either unrotated in scale 1, meaning that the device image equals to its
 * buffer image, or it can be scaled and/or rotated by 90 degrees. This class
 * handles all such cases. The x, y, width and height are expected/received as
 * device coordinates (no scale, no rotation).<br>
 * The transformed coordinates, depending on 'rotated' flag, correspond to
 * <ul>
 * <li>if (iPhone and version starting with 8) then device view non-rotated
 * dimension scaled when 'scale' < 1.</li>
 * <li>else if (!rotated) then device buffer image dimensions scaled when
 * 'scale' < 1.</li>
 * <li>buffer image dimensions scaled and 'rotated'.</li>
 * </ul>
 */
public class RotatedScaledRectTransform implements RectTransform {
    private double scale;
    private boolean rotated;
    private Dimension screenSize;
    private boolean forceRotation;
    private String version;

    public RotatedScaledRectTransform(double scale, boolean rotated, Dimension screenSize, boolean isOldIOS, String version) {
        super();
        this.scale = scale;
        this.rotated = rotated;
        this.screenSize = screenSize;
        this.forceRotation = isOldIOS;
        this.version = version;
    }

    @Override
    public Rectangle transform(Rectangle r) {
        // Example: scale 0.5, rect (10,20,40,60), screen height 400, rotated: result (10,
        // 400-5-20=375, 30, 20).
        int x = r.x;
        int y = r.y;
        int width = r.width;
        int height = r.height;
        double scaledX = x * scale;
        double scaledY = y * scale;
        double scaledWidth = width * scale;
        double scaledHeight = height * scale;
        // Rotates unless the version starts with "8" and the device is not old iOS; a null version
        // throws here when rotated and forceRotation is false.
        if (rotated && (forceRotation || !version.startsWith("8"))) {
            // Quarter turn: the new x is the old y, and the new y is measured up from the bottom
            // of screenSize.height.
            int rotatedX = (int) (scaledY);
            int rotatedY = (int) (screenSize.height - scaledX - scaledWidth);
            int rotatedWidth = (int) (scaledHeight);
            int rotatedHeight = (int) (scaledWidth);
            return new Rectangle(rotatedX, rotatedY, rotatedWidth, rotatedHeight);
        } else {
            // Casting truncates toward zero, so fractional scaled values lose up to one pixel.
            return new Rectangle((int) scaledX, (int) scaledY, (int) scaledWidth, (int) scaledHeight);
        }
    }
}
