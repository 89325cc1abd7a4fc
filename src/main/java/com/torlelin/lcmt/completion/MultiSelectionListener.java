/*
 * Starts a MultiSelectionTask for every selection event of a multi-select list; the task skips
 * adjusting events and reports the selection to this listener's configuration.
 */
package com.torlelin.lcmt.completion;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.torlelin.lcmt.form.FormField;

class MultiSelectionListener implements ListSelectionListener {
	final FormField config;
	final FieldPanel panel;

	MultiSelectionListener(FieldPanel panel, FormField config) {
		this.panel = panel;
		this.config = config;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		new MultiSelectionTask(this, e).execute();
	}
}
