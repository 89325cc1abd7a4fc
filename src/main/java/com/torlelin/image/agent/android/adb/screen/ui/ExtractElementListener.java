/*
 * Records the "Extract Element" action, then only clears the panel's inspectMode flag, which ends
 * Alt-held element inspection.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Extract Element Action
 */
class ExtractElementListener implements ActionListener {

    final DeviceScreenPanel screen;

    ExtractElementListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        ActionRecorder.record("Extract Element", this);
        screen.inspectMode = false;
    }
}
