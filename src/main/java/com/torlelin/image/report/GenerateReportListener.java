/*
 * Handles the generate/open report button. It records the action and starts a
 * GenerateReportThread, so report generation runs off the Swing event thread.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GenerateReportListener implements ActionListener {
    final ReportToolBar owner;

    GenerateReportListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Generate/Open Report", this);
        owner.generateReportButton.setEnabled(false);
        // The thread keeps this listener as its owner; only starting the thread happens inside the
        // try, not the report work itself.
        Thread thread = new GenerateReportThread(this);
        try {
            thread.start();
        } finally {
            owner.generateReportButton.setEnabled(true);
        }
    }
}
