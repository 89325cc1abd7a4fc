/*
 * Menu action that records "Verify Element" with ActionRecorder and takes the device screen panel
 * out of inspect mode by clearing inspectMode.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VerifyElementAction implements ActionListener {
    final DeviceScreenPanel screen;
    VerifyElementAction(DeviceScreenPanel screen) {
        this.screen = screen;
    }
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Verify Element", this);
        screen.inspectMode = false;
    }
}
