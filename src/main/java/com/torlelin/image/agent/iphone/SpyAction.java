/*
 * Toggles object-spy mode from the spy button. Selecting it disables the hardware-key buttons,
 * switches the screen panel to web view mode, queues the progress dialog on the event thread and
 * starts the dump thread. Deselecting it stops spy and leaves web view mode.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class  SpyAction implements ActionListener {
    final IPhoneDeviceWindow owner;

	

	 SpyAction(IPhoneDeviceWindow owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.recordAction("Object Spy", this);
		if (owner.spyButton.isSelected()) {
			owner.homeButton.setEnabled(false);
			owner.closeKeyboardButton.setEnabled(false);
			owner.rotateButton.setEnabled(false);
			owner.screenPanel.setWebViewMode(true);
			final ProgressDialog progressDialog = new ProgressDialog(owner, true, true);
			progressDialog.setTitle("Process Screen");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			// invokeLater calls this Thread's run on the event thread after the handler returns;
			// the Thread itself is never started.
			SwingUtilities.invokeLater(new SpyProgressThread(this,"Process Screen",progressDialog));

			new SpyProcessThread(this,progressDialog).start();

		} else {
			owner.stopSpy();
			owner.screenPanel.setWebViewMode(false);
		}
	}


	/**
	 * Restores only the button states; the spy thread and the close handler reset the screen panel
	 * themselves where needed.
	 */
	final void resetSpyControls() {
		owner.spyButton.setSelected(false);
		owner.homeButton.setEnabled(true);
		owner.rotateButton.setEnabled(true);
		owner.closeKeyboardButton.setEnabled(true);

	}}
