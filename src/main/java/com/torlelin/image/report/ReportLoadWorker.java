/*
 * Loads a report on a background thread, then disposes the progress dialog on the event thread and
 * reports any failure. A non-null file goes to ReportRecorder.loadReport; a null file makes the
 * worker call openReport instead.
 */
package com.torlelin.image.report;

import com.torlelin.utils.Reporter;

import imagestudio.ProgressDialog;

import java.io.File;

import javax.swing.SwingWorker;

class ReportLoadWorker extends SwingWorker<Void, Void> {
    private ProgressDialog dialog;
    private File reportFile;

    /**
     * Set only when the load fails, and read in done, which runs after the background work has
     * finished.
     */
    private String errorMessage = null;

    public ReportLoadWorker(ReportToolBar owner, ProgressDialog dialog, File reportFile) {
        this.owner = owner;
        this.dialog = dialog;
        this.reportFile = reportFile;
    }

    final ReportToolBar owner;

    protected Void doInBackground() {
        try {
            if (null != this.reportFile) {
                ReportRecorder.getInstance().loadReport(this.reportFile);
            } else {
                ReportRecorder.getInstance().openReport();
            }
        } catch (Exception e1) {
            errorMessage = "Failed to open the report";
            ReportToolBar.log.debug("Failed to open the report");
        }
        return null;

    }

    protected void done() {
        this.dialog.dispose();
        super.done();

        if (errorMessage != null) {
            Reporter.reportError(errorMessage, "Open Report");
        }
    }
}
