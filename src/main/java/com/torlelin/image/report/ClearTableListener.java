/*
 * Handles the Clear Table button. It records the action under the owner's clearTableLabel, then
 * queues a ClearTableRunnable on the Swing event thread, which asks for confirmation and does the
 * clearing.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearTableListener implements ActionListener {
    final ReportToolBar owner;

    ClearTableListener(ReportToolBar owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record(owner.clearTableLabel, this);
        SwingUtilities.invokeLater(new ClearTableRunnable(this));
    }
}
