/*
 * Event-queue task that makes a progress dialog visible; ApiCallActionListener queues it with
 * invokeLater just before starting the API method fetch.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

class ShowLoadingDialogTask implements Runnable {
    final ApiCallActionListener listener;
    final ProgressDialog progressDialog;

    ShowLoadingDialogTask(final ApiCallActionListener listener, final ProgressDialog progressDialog) {
        this.listener = listener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        this.progressDialog.setVisible(true);
    }
}
