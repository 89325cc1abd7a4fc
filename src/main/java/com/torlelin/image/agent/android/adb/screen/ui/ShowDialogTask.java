/*
 * Runnable that ExtractHtmlAction posts to the event queue to make its progress dialog visible
 * after the click handler returns.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

class ShowDialogTask implements Runnable {

    final ProgressDialog dialog;
    final ExtractHtmlAction action;

    ShowDialogTask(ExtractHtmlAction action, ProgressDialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.setVisible(true);
    }
}
