/*
 * Runnable that makes the given progress window visible when it runs.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

class ShowWindowRunnable implements Runnable {
	final ProgressDialog window;
	final ReportRecorder owner;

	ShowWindowRunnable(ReportRecorder owner, ProgressDialog window) {
		this.owner = owner;
		this.window = window;
	}

	public void run() {
		window.setVisible(true);
	}

}
