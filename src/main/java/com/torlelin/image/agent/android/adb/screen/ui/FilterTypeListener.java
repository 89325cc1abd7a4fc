/*
 * Records "Filter Type Value" with ActionRecorder, then calls the owner dialog's applyXPathText,
 * so every filter type selection reruns the current query text.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterTypeListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("Filter Type Value", this);

		comboBox.owner.applyXPathText();
	}

	FilterTypeListener(FilterTypeComboBox comboBox) { this.comboBox = comboBox; }

	final FilterTypeComboBox comboBox;
}
