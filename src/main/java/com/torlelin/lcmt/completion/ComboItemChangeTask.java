package com.torlelin.lcmt.completion;

import java.awt.event.ItemEvent;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

/**
 * Maps combo item events to SET actions: a deselection sends null, a selection sends the chosen
 * item.
 */
class ComboItemChangeTask extends SwingWorker<Object, Object> {
	final ItemEvent event;
	final ComboItemListener listener;

	ComboItemChangeTask(ComboItemListener listener, ItemEvent event) {
		this.listener = listener;
		this.event = event;
	}

	@Override
	protected Object doInBackground() {
		if (event.getStateChange() == ItemEvent.DESELECTED) {
			listener.config.valueChanged(FieldAction.SET,
					FieldValue.of((Object) null), listener.combo);
		} else if (event.getStateChange() == ItemEvent.SELECTED) {
			listener.config.valueChanged(FieldAction.SET,
					FieldValue.of(event.getItem()), listener.combo);
		}
		return null;
	}
}
