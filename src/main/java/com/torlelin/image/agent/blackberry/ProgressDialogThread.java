/*
 * Shows the progress dialog. SpyButtonListener hands it to SwingUtilities.invokeLater, so run
 * executes on the Swing event thread rather than as a thread of its own.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.TaskProgressDialog;

class ProgressDialogThread extends Thread
{
	final TaskProgressDialog progressDialog;
	final SpyButtonListener spyListener;

	ProgressDialogThread(SpyButtonListener spyListener, String name, TaskProgressDialog progressDialog)
	{
		super(name);
		this.spyListener = spyListener;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run()
	{
		progressDialog.setVisible(true);
	}
}
