/*
 * Starts or stops object spy from the toggle button. On select it builds an indeterminate progress
 * dialog that cannot be cancelled, shows it later on the event thread, and starts a
 * ScreenDumpThread that disposes it when done; on deselect it calls stopObjectSpy on the frame.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.TaskProgressDialog;
import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class SpyButtonListener implements ActionListener
{
	final BlackberryScreenFrame frame;

	SpyButtonListener(BlackberryScreenFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ActionRecorder.record("Object Spy", this);
		if (frame.spyButton.isSelected()) {

			TaskProgressDialog progressDialog = new TaskProgressDialog(frame, true, true);
			progressDialog.setTitle("Process Screen");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			Runnable r = new ProgressDialogThread(this, "Process Screen", progressDialog);
			SwingUtilities.invokeLater(r);

			Thread t = new ScreenDumpThread(this, progressDialog);
			t.start();
			

		} else {
			frame.stopObjectSpy();
		}
	}
}
