/*
 * Runnable that makes the given progress dialog visible when it runs.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

class ShowDialogRunnable implements Runnable {
	final ProgressDialog window;
	final ReportRecorder owner;

	ShowDialogRunnable(ReportRecorder owner, ProgressDialog window) {
		this.owner = owner;
		this.window = window;
	}

	public void run() {
		window.setVisible(true);
	}
}
