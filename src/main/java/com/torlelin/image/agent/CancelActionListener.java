/*
 * Cancel button handler: records the action, marks the dialog cancelled and disposes it, so
 * isCancelled returns true to the opener.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionRecorder;

class CancelActionListener implements java.awt.event.ActionListener {

	final ConfigurationDialog dialog;

	CancelActionListener(ConfigurationDialog pDialog) {
		dialog = pDialog;
	}

	public void actionPerformed(java.awt.event.ActionEvent evt) {
		ActionRecorder.record("Cancel", this);
		dialog.cancelled = true;
		dialog.dispose();
	}

}
