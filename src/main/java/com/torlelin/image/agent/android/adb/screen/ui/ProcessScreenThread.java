/*
 * A Thread subclass whose run shows the progress dialog; HierarchyToggleListener passes it to
 * invokeLater, so run executes on the event dispatch thread.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;

class ProcessScreenThread extends Thread {
	@Override
	public void run() {
		progressDialog.setVisible(true);
	} // !run
	
	ProcessScreenThread(HierarchyToggleListener owner, String threadName, ProgressDialog progressDialog) {
		super(threadName);
		
		this.owner = owner;
		this.progressDialog = progressDialog;
		
	} // !ProcessScreenThread
	
	final HierarchyToggleListener owner;
	final ProgressDialog progressDialog;
}
