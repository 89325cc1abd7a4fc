/*
 * Starts a SingleSelectionTask for every selection event of a single-select list, which reports
 * the chosen value to this listener's configuration in the background.
 */
package com.torlelin.lcmt.completion;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.torlelin.lcmt.form.FormField;

class SingleSelectionListener implements ListSelectionListener {
	final FormField config;
	final FieldPanel panel;

	SingleSelectionListener(FieldPanel panel, FormField config) {
		this.panel = panel;
		this.config = config;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		new SingleSelectionTask(this, e).execute();
	}
}
