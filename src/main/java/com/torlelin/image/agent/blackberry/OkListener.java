/*
 * Handles OK: it records the action and sets okPressed before disposing, so callers see the
 * confirmation afterwards.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkListener implements ActionListener {
	final AddDeviceDialog dialog;

	OkListener(AddDeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("ok", this);
		dialog.okPressed = true;
		dialog.dispose();
	}
}
