/*
 * Handles the connectivity link: it records the action and opens, through ProjectManager, the help
 * topic on connecting a BlackBerry device.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.imagestudio.model.ProjectManager;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectivityListener implements ActionListener {
	final AddDeviceDialog dialog;

	ConnectivityListener(AddDeviceDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("Connectivity Information", this);
		ProjectManager.getInstance().openHelp("Connecting A Blackberry Device", "Connecting To The Cloud");
	}
}
