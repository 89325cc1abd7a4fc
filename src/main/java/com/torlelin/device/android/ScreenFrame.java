/*
 * Mutable frame slot: an image plus ready, changed and running flags.
 */
package com.torlelin.device.android;

import java.awt.image.BufferedImage;

public class ScreenFrame {
    public BufferedImage image = null;
    public boolean ready = false;
    public boolean changed = false;
    public boolean running = true;
}
