/*
 * Handles a plain click on the manual report button. In manual mode with recording on, it may
 * first save the current report, then shows a modal progress dialog and loads a report in a
 * ReportLoadWorker. The worker is given a null file, so it calls ReportRecorder.openReport rather
 * than loading a given file, and it disposes the dialog when done.
 */
package com.torlelin.image.report;

import com.torlelin.application.StudioConfig;

import imagestudio.Dialogs;
import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;
import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ManualReportOpenListener implements ActionListener {
    final ReportToolBar owner;

    ManualReportOpenListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ActionRecorder.record(owner.openManualReportLabel, this);
        // Outside manual mode, or when the recorder is not enabled, no prompt appears and loading
        // starts straight away.
        if (StudioConfig.manualMode) {
            if (ReportRecorder.getInstance().isEnabled()) {
                // Only Yes (0) saves; Cancel stops the load.
                int choice = Dialogs.confirm("Do you want to save the existing report?", "Closing SeeTest Manual", JOptionPane.YES_NO_CANCEL_OPTION);
                if (choice == JOptionPane.CANCEL_OPTION) {
                    return;
                }
                if (choice == 0) {
                    // Recording is stopped before the save; a No answer skips both steps and the
                    // load still goes ahead.
                    ReportRecorder.getInstance().stopRecording();
                    ReportRecorder.getInstance().saveReport();
                }
            }
        }
        try {
            ProgressDialog dialog = new ProgressDialog(SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
            dialog.setTitle("Loading the report");
            dialog.setIndeterminate(true);
            // The dialog is queued rather than shown here, because setVisible on a modal dialog
            // would block this listener until the dialog closed, and the worker below would not
            // start.
            SwingUtilities.invokeLater(new ManualLoadingRunnable(this, dialog));
            final ReportLoadWorker worker = new ReportLoadWorker(owner, dialog, null);
            worker.execute();
        } catch (Exception e) {
            ReportToolBar.log.debug("Failed to open a report from the file chooser");
        }
    }
}
