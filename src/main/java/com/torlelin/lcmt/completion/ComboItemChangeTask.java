/*
 * Applies a combo box selection change to the field configuration in the background, and drops a
 * change once a later-created task for the same listener has applied. Each task takes a global
 * sequence number when it is created, and a weakly keyed map records the highest number applied
 * for each listener.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ItemEvent;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class ComboItemChangeTask extends SwingWorker<Object, Object> {
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private static final Map<ComboItemListener, Long> LAST_APPLIED = new WeakHashMap<ComboItemListener, Long>();

	final ItemEvent event;
	final ComboItemListener listener;
	final long sequence;

	ComboItemChangeTask(ComboItemListener listener, ItemEvent event) {
		this.listener = listener;
		this.event = event;
		// The number is taken at creation, which follows event order, because workers may start in
		// a different order.
		this.sequence = SEQUENCE.incrementAndGet();
	}

	@Override
	protected Object doInBackground() {
		// Holding the listener's lock across the check and the call lets only one task at a time
		// reach the configuration for a given listener.
		synchronized (listener) {
			synchronized (LAST_APPLIED) {
				Long last = LAST_APPLIED.get(listener);
				// For example, with tasks 5 and 6 on one listener, if 6 runs first it stores 6,
				// and task 5 then returns here. Numbers never repeat because the counter only
				// grows.
				if (last != null && last.longValue() > sequence) {
					return null;
				}
				LAST_APPLIED.put(listener, Long.valueOf(sequence));
			}
			if (event.getStateChange() == ItemEvent.DESELECTED) {
				// A deselection clears the value to null; the selection event that follows sets
				// the new item.
				listener.config.valueChanged(FieldAction.SET,
						FieldValue.of((Object) null), listener.combo);
			} else if (event.getStateChange() == ItemEvent.SELECTED) {
				listener.config.valueChanged(FieldAction.SET,
						FieldValue.of(event.getItem()), listener.combo);
			}
		}
		return null;
	}
}
