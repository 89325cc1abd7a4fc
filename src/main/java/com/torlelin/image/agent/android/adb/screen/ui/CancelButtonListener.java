/*
 * Cancel button handler that records the click under "cancelButton" and then closes the properties
 * dialog it was built with.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener {
    final PropertiesDialog dialog;

    CancelButtonListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        ActionRecorder.record("cancelButton", this);
        this.dialog.closeWindow();
    }
}
