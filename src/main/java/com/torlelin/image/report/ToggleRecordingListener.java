/*
 * Toggles report recording from the record button. ReportRecorder's enabled state decides whether
 * this click starts or stops recording, and the button's border and tooltip are updated to match.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleRecordingListener implements ActionListener {
    final ReportToolBar owner;

    ToggleRecordingListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The start label is recorded in both cases, whether this click starts or stops reporting.
        ActionRecorder.record(owner.startReportingLabel, this);
        if (!ReportRecorder.getInstance().isEnabled()) {
            // A painted border marks recording as on, and the tooltip then offers the opposite
            // action.
            owner.recordButton.setBorderPainted(true);
            owner.recordButton.setToolTipText(owner.stopReportingLabel);
            ReportRecorder.getInstance().startRecording();
        } else {
            ReportRecorder.getInstance().stopRecording();
            owner.recordButton.setBorderPainted(false);
            owner.recordButton.setToolTipText(owner.startReportingLabel);
        }
    }
}
