/*
 * Shows the loading progress dialog when run; ManualReportOpenListener queues it on the event
 * thread so the modal dialog cannot block the listener.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

class ManualLoadingRunnable implements Runnable {
    final ProgressDialog dialog;
    final ManualReportOpenListener outer;

    ManualLoadingRunnable(ManualReportOpenListener outer, ProgressDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        this.dialog.setVisible(true);
    }
}
