/*
 * Deploys the agent to the PIN chosen in the dialog, using the password field's raw text. It then
 * reports either a prompt to launch the agent or a failure to identify the device.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.utils.Reporter;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeployListener implements ActionListener {
	final AddDeviceDialog dialog;

	DeployListener(AddDeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent evt) {
		ActionRecorder.record("Deploy Agent", this);
		try {
			String pin = dialog.deviceCombo.getSelectedItem().toString();
			// Only the text before the first colon is kept, so an entry like "2a3b4c:label"
			// deploys to "2a3b4c".
			if (pin.contains(":")) {
				pin = pin.split(":")[0];
			}
			String password = dialog.passwordField.getText();
			BlackberryAgentDeployer.getInstance().deploy(pin, 5, password);
			Reporter.reportStep("Please launch the agent", "BlackBerry Connect");
		}

		catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
			Reporter.reportError("Failed to identify the device", "BlackBerry Connect");
		}
	}
}
