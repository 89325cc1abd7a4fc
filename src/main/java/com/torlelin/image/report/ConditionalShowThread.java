/*
 * Thread that makes the progress window visible only when showWindow is true.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

class ConditionalShowThread extends Thread {
	final boolean showWindow;
	final ProgressDialog window;
	final ReportRecorder owner;

	ConditionalShowThread(ReportRecorder owner, boolean showWindow, ProgressDialog window) {
		this.owner = owner;
		this.showWindow = showWindow;
		this.window = window;
	}

	public void run() {
		if (showWindow)
			window.setVisible(true);
	}
}
