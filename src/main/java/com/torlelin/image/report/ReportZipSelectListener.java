/*
 * Opens a report picked from the manual report button's history. In manual mode with recording on,
 * it may first save the current report, then shows a modal progress dialog and loads the chosen
 * file in a ReportLoadWorker. Unlike a plain button click, the worker receives the file, so it
 * calls ReportRecorder.loadReport with it.
 */
package com.torlelin.image.report;

import com.torlelin.application.StudioConfig;

import imagestudio.app.controller.ApplicationController;
import imagestudio.Dialogs;
import imagestudio.ProgressDialog;
import imagestudio.recent.RecentItemListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ReportZipSelectListener implements RecentItemListener<ReportFile> {
    final ReportToolBar owner;

    ReportZipSelectListener(ReportToolBar owner) {
        this.owner = owner;
    }

    public void onReportSelected(ReportFile report) {
        // Outside manual mode, or with recording off, no prompt appears and loading starts at
        // once.
        if (StudioConfig.manualMode) {
            if (ReportRecorder.getInstance().isEnabled()) {
                // Zero (Yes) saves; No carries on loading without saving; Cancel stops loading.
                int choice = Dialogs.confirm("Do you want to save the existing report?", "Open Report", JOptionPane.YES_NO_CANCEL_OPTION);
                if (choice == JOptionPane.CANCEL_OPTION) {
                    return;
                }
                if (choice == 0) {
                    // Recording is stopped before the current report is saved.
                    ReportRecorder.getInstance().stopRecording();
                    ReportRecorder.getInstance().saveReport();
                }
            }
        }
        try {
            ProgressDialog dialog = new ProgressDialog(SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
            dialog.setTitle("Loading the report");
            dialog.setIndeterminate(true);
            // The dialog is queued on the event thread because a modal dialog shown here would
            // block until it closed, and the worker below would not start.
            SwingUtilities.invokeLater(new ReportLoadingRunnable(this, dialog));
            final ReportLoadWorker worker = new ReportLoadWorker(owner, dialog, report);
            worker.execute();
        } catch (Exception e) {
            ReportToolBar.log.debug("Failed to open a report from the reoprts zip list");
        }
    }

    /**
     * The cast is outside any try, so an item that is not a ReportFile throws ClassCastException
     * before any prompt appears.
     */
    public void onItemSelected(Object p) {
        onReportSelected((ReportFile)p);
    }
}
