/*
 * Closes a license message that does not exit the application and shows the next queued one,
 * keeping LicenseMessageDialog's static currentDialog and pendingDialogs in step.
 */
package com.torlelin.License;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class CloseButtonListener implements ActionListener {
	final LicenseMessageDialog dialog;
	CloseButtonListener(LicenseMessageDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("closeButton", this);

		dialog.dispose();
		// poll returns null on an empty queue, which clears currentDialog so the next showLicense
		// call displays at once.
		LicenseMessageDialog.currentDialog = LicenseMessageDialog.pendingDialogs.poll();
		if(LicenseMessageDialog.currentDialog != null) {
			// There's a pending dialog, show it
			SwingUtilities.invokeLater(() -> {
				LicenseMessageDialog.currentDialog.setVisible(true);
			});
		}
	}
}
