/*
 * OK button handler: records the action, clears the dialog's cancelled flag and disposes it, so
 * isCancelled returns false.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionRecorder;

class OkActionListener implements java.awt.event.ActionListener {
	final ConfigurationDialog dialog;

	OkActionListener(ConfigurationDialog pDialog) {
		dialog = pDialog;
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		ActionRecorder.record("OK", this);
		dialog.cancelled = false;
		dialog.dispose();
	}

}
