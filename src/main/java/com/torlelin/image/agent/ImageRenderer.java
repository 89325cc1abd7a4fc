/*
 * Draws a frame's image with the configured regions, cursor and markers, then optionally shrinks
 * it to a target width. Instances are made through ImageRendererBuilder and read its options on
 * every render call.
 */
package com.torlelin.image.agent;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public final class ImageRenderer {

    private final ImageOptions options;

    public static ImageRenderer create() {
        return builder().build();
    }

    public static ImageRendererBuilder builder() {
        return new ImageRendererBuilder();
    }

    ImageRenderer(final ImageOptions options) {
        this.options = options;
    }

    public BufferedImage render(final Frame2 frame, final boolean scale, final int scaledWidth) {

        BufferedImage image = ImageRegion.drawRegions(frame.getImage(), this.options.region, this.options.size, this.options.clip, Color.RED,
                this.options.offset, this.options.anchor, this.options.cursor, this.options.drawCursor, this.options.drawMarkers,
                this.options.image);

        // Scaling happens only when the call asks for it, the options allow it and the image is
        // wider than the target; e.g. an image 1080 wide with scaledWidth 540 uses factor 0.5. A
        // failed scale is logged and the unscaled image is returned.
        if (scale && this.options.scaleEnabled && image.getWidth() > scaledWidth) {
            try {
                // The height is scaled by the same factor as the width.
                image = ImageUtils.scale(image, (double) scaledWidth / image.getWidth());
            }
            catch (final Throwable e) {
                Logger.getLogger(this.getClass()).error("Failed to scale image to desired width " + scaledWidth, e);
            }
        }

        return image;
    }

}
