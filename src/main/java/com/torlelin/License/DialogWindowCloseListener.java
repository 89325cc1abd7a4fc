/*
 * Turns closing the window of an exit-on-close license dialog into a forced application quit.
 */
package com.torlelin.License;

import imagestudio.actions.QuitAction;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowCloseListener extends WindowAdapter {
	final LicenseMessageDialog dialog;
	DialogWindowCloseListener(LicenseMessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		super.windowClosing(event);
		QuitAction.getInstance().setForceQuit(true);
		// The dialog becomes the event source and the window event's id is reused, with a null
		// command string.
		QuitAction.getInstance().perform(new ActionEvent(dialog, event.getID(), null));
	}
}
