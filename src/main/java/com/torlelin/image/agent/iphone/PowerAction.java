/*
 * Handles the Power button. It records the action and, only when the window holds a display
 * connection, presses and releases lock on a background worker.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class  PowerAction implements ActionListener {
    final IPhoneDeviceWindow owner;

	

	 PowerAction(IPhoneDeviceWindow owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.recordAction("Power", this);
	
		if (owner.device != null) {
			new PowerWorker(this).execute();
		}
	}
}
