/*
 * Handles the Add Blank Step button. It queues a ReportRefreshRunnable on the event thread, which
 * appends an empty row to the step table.
 */
package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ReportRefreshListener implements ActionListener {
    final ReportToolBar owner;

    ReportRefreshListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new ReportRefreshRunnable(this));
    }
}
