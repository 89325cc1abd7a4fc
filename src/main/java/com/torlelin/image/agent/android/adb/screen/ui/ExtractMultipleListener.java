/*
 * Records the action, then asks the panel's properties dialog, fetched from the panel on each
 * click, to refresh its list of elements.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Extract Multiple Elements Action
 */
class ExtractMultipleListener implements ActionListener {

    final DeviceScreenPanel screen;

    ExtractMultipleListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Extract Multiple Element", this);
        PropertiesDialog dialog = screen.getPropertiesDialog();
        dialog.refreshElements();
    }
}
