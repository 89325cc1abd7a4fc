/*
 * Shows the report loading dialog on the event thread for ReportZipSelectListener, so the modal
 * dialog does not block the listener that queued it.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

class ReportLoadingRunnable implements Runnable {
    final ProgressDialog dialog;
    final ReportZipSelectListener outer;

    ReportLoadingRunnable(ReportZipSelectListener outer, ProgressDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        this.dialog.setVisible(true);
    }
}
