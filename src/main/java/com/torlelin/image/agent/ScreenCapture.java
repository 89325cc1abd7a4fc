package com.torlelin.image.agent;

import imagestudio.MainFrame;
import imagestudio.StudioEnvironment;
import imagestudio.app.controller.ApplicationController;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Paints the studio's main window (with the device view just refreshed) into an image; null when
 * the window isn't there.
 */
final class ScreenCapture {
    private ScreenCapture() {
    }

    static BufferedImage capture(StudioEnvironment environment) {
        MainFrame frame = ApplicationController.getInstance().getFrame();
        // A window that is not laid out yet has zero size, and BufferedImage rejects a zero width
        // or height.
        if (environment == null || frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // printAll paints the window and its children into the image through their own
            // painting, not by reading pixels from the screen.
            frame.printAll(g);
        } finally {
            // Releases the graphics even if painting throws.
            g.dispose();
        }
        return image;
    }
}
