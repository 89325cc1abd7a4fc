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
        // The cast requires the inspector's dialog to be a PropertiesDialog; any other type throws
        // ClassCastException.
        PropertiesDialog dialog = (PropertiesDialog) screen.device.getInspector().getDialog();
        dialog.refreshElements();
    }
}
