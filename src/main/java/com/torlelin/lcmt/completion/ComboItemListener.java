/*
 * Hands each combo box item event to a new ComboItemChangeTask, which updates the field
 * configuration off the event thread, reads the configuration and combo from this listener and
 * locks on it.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import com.torlelin.lcmt.form.FormField;

class ComboItemListener implements ItemListener {
	final FormField config;
	final PreselectedComboBox combo;
	final FieldPanel panel;

	ComboItemListener(FieldPanel panel, FormField config,
			PreselectedComboBox combo) {
		this.panel = panel;
		this.config = config;
		this.combo = combo;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		new ComboItemChangeTask(this, e).execute();
	}

}
