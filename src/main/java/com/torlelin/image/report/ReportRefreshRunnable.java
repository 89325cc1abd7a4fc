/*
 * Appends a new row to the report table's model, which must be a StepTableModel for the cast to
 * succeed.
 */
package com.torlelin.image.report;

class ReportRefreshRunnable implements Runnable {
    final ReportRefreshListener owner;

    ReportRefreshRunnable(ReportRefreshListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((StepTableModel) ReportRecorder.getInstance().getView().getContentPanel().getTable().getModel()).appendNewRow();
    }
}
