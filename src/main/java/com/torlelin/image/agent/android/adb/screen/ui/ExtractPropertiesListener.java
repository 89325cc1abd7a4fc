/*
 * Records the action, then imports an element through an ElementImporter over a new ImageContext
 * that wraps the device screen panel. A fresh context is built on every click.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.ElementImporter;
import com.torlelin.image.ImageContext;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Extract Properties Element Action
 */
class ExtractPropertiesListener implements ActionListener {

    final DeviceScreenPanel screen;

    ExtractPropertiesListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Extract Properties Element", this);
        new ElementImporter(new ImageContext(screen)).importElement();
    }
}
