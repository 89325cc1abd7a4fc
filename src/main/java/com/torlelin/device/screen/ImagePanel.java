/*
 * Swing panel that clears its own background, then lets its owning DevicePanel draw the device
 * image.
 */
package com.torlelin.device.screen;

import java.awt.Graphics;

import javax.swing.JPanel;

final class ImagePanel extends JPanel {

    final DevicePanel owner;

    ImagePanel(DevicePanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        owner.paintComponent(g);
    }
}
