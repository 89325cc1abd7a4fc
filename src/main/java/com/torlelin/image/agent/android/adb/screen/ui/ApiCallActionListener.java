/*
 * Menu action that opens the API call UI for a dump element. It creates an indeterminate progress
 * dialog titled for the loading step and queues showing it through ShowLoadingDialogTask. It then
 * starts an ApiMethodsFetcher that gets the same dialog, the owning dialog and the element.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

import imagestudio.app.controller.ApplicationController;
import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ApiCallActionListener implements ActionListener {
    final TreePopupListener popupListener;
    final DumpNode element;

    ApiCallActionListener(final TreePopupListener popupListener, final DumpNode element) {
        this.popupListener = popupListener;
        this.element = element;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        ActionRecorder.record("API Call", this);
        final ProgressDialog progressDialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), true, false);
        progressDialog.setTitle("Loading The API Call UI");
        progressDialog.setIndeterminate(true);
        // Showing is queued with invokeLater instead of done inline, so the fetcher on the next
        // line is started before the dialog appears.
        SwingUtilities.invokeLater(new ShowLoadingDialogTask(this, progressDialog));
        new ApiMethodsFetcher(this.popupListener.dialog, this.element, progressDialog).execute();
    }
}
