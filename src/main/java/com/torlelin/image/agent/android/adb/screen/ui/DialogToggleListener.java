/*
 * Calls updateResultNavigation(true) on the DialogButton's dialog; PropertiesButtonListener passes
 * false to the same method.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogToggleListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.dialog.updateResultNavigation(true);
	}

	DialogToggleListener(DialogButton dialog) { this.dialog = dialog; }

	final DialogButton dialog;
}
