/*
 * Menu action that shows the HTML of the WebView at the given index in a browser. It records the
 * action, schedules an indeterminate progress dialog to appear, and starts a HybridContentWorker
 * that fetches the page and disposes the dialog when finished.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;

import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Show WebView Html Page In Browser Action
 */
class ExtractHtmlAction extends AbstractAction {

    final DeviceScreenPanel screen;
    final int index;

    ExtractHtmlAction(DeviceScreenPanel screen, int index) {
        this.screen = screen;
        this.index = index;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Labels are 1-based, so index 0 records "Show WebView1 In Browser".
        ActionRecorder.record("Show WebView" + (index + 1) + " In Browser", this);
        ProgressDialog dlg = new ProgressDialog(ApplicationController.getInstance().getFrame(), true, true);
        dlg.setTitle("Extracting HTML Page ... ");
        dlg.setIndeterminate(true);
        SwingUtilities.invokeLater(new ShowDialogTask(this, dlg));

        new HybridContentWorker(screen, index, dlg).execute();
    }
}
