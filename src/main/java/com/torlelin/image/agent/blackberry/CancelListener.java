/*
 * Handles Cancel: it records the action and disposes the dialog, leaving okPressed false.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
	final AddDeviceDialog dialog;

	CancelListener(AddDeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("Cancel", this);
		dialog.dispose();
	}
}
