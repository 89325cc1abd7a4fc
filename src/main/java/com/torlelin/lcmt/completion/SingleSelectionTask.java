/*
 * Reports a single-select list's chosen value to the field configuration as a SET on a worker
 * thread.
 */
package com.torlelin.lcmt.completion;

import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class SingleSelectionTask extends SwingWorker<Object, Object> {
	final ListSelectionEvent event;
	final SingleSelectionListener listener;

	SingleSelectionTask(SingleSelectionListener listener, ListSelectionEvent event) {
		this.listener = listener;
		this.event = event;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object doInBackground() {
		// Events still adjusting, such as during a drag, are skipped, so the SET follows only the
		// settled choice.
		if (event.getValueIsAdjusting()) {
			return null;
		}

		if (event.getSource() instanceof JList) {
			JList list = (JList) event.getSource();
			// getSelectedValue returns the first selected item, or null when nothing is selected,
			// so clearing the list sets null.
			listener.config
					.valueChanged(
							FieldAction.SET,
							FieldValue.of(list.getSelectedValue()), event.getSource());
		}

		return null;
	}
}
