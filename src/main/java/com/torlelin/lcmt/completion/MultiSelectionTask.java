/*
 * Reports a multi-select list's current selection to the field configuration as one SET, off the
 * event thread.
 */
package com.torlelin.lcmt.completion;

import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class MultiSelectionTask extends SwingWorker<Object, Object> {
	final ListSelectionEvent event;
	final MultiSelectionListener listener;

	MultiSelectionTask(MultiSelectionListener listener, ListSelectionEvent event) {
		this.listener = listener;
		this.event = event;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object doInBackground() {
		// Events fired while the selection is still changing, such as during a drag, are skipped,
		// so only the settled selection is reported.
		if (event.getValueIsAdjusting()) {
			return null;
		}

		if (event.getSource() instanceof JList) {
			JList list = (JList) event.getSource();
			// The selected items in index order replace the value as an array, empty when nothing
			// is selected, with the list as the source.
			listener.config.valueChanged(FieldAction.SET,
					FieldValue.ofAll(list.getSelectedValuesList().toArray()),
					event.getSource());
		}

		return null;
	}
}
