/*
 * Runnable queued on the event thread to make the preparing-for-recording dialog visible, so the
 * caller can go on and start the recording worker.
 */
package com.torlelin.recorder;

import imagestudio.ProgressDialog;

class ShowRecordingDialogTask implements Runnable {
	final ProgressDialog dialog;
	final RecordingManager outer;

	ShowRecordingDialogTask(final RecordingManager outer, ProgressDialog dlg) {
		this.outer = outer;
		this.dialog = dlg;
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}
}
