/*
 * Records "Filter Next (>)" with ActionRecorder, then calls the dialog's
 * updateResultNavigation(false); DialogToggleListener calls the same method with true.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PropertiesButtonListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("Filter Next (>)", this);

		button.dialog.updateResultNavigation(false);
	}

	PropertiesButtonListener(PropertiesButton button) { this.button = button; }

	final PropertiesButton button;
}
