/*
 * Sends the completion field's whole current text to the field configuration as a REMOVE. The text
 * is read under the filter's lock, the same lock the completion round holds while it reads and
 * edits the field.
 */
package com.torlelin.lcmt.completion;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class RemoveValueTask extends SwingWorker<Object, Object> {
	final TagInputFilter owner;

	RemoveValueTask(TagInputFilter owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground() {
		String value;
		synchronized (owner.lock) {
			value = owner.textField.getText();
		}
		owner.context.valueChanged(FieldAction.REMOVE,
				FieldValue.ofString(value), owner.textField);
		return null;
	}
}
