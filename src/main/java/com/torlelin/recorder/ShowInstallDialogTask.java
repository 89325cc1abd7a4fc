/*
 * Runnable queued on the event thread to make the install progress dialog visible, so the caller
 * can go on and start the install worker.
 */
package com.torlelin.recorder;

import imagestudio.ProgressDialog;

class ShowInstallDialogTask implements Runnable {
	final ProgressDialog dialog;
	final RecordingManager outer;

	ShowInstallDialogTask(final RecordingManager outer, ProgressDialog dlg) {
		this.outer = outer;
		this.dialog = dlg;
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}
}
