/*
 * Starts a new QcUpdateWorker on each click, so connecting to the test tool and picking a test run
 * happen off the event thread.
 */
package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QcUpdateListener implements ActionListener {
    final ReportToolBar owner;

    QcUpdateListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final QcUpdateWorker worker = new QcUpdateWorker(this);
        worker.execute();
    }
}
