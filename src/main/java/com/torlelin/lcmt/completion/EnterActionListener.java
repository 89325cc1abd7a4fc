/*
 * Handles Enter in a completion field: it takes the whole field text, empties the document through
 * the task's bypass, then passes that text to the filter's completion handler.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

class EnterActionListener implements ActionListener {
	final AutoCompleteTask task;

	EnterActionListener(AutoCompleteTask task) {
		this.task = task;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Read before clearing, because the replace below empties the field.
		final String value = task.owner.textField.getText();

		try {
			task.bypass.replace(0, task.bypass.getDocument().getLength(), "",
					null);
		} catch (BadLocationException e1) {
			TagInputFilter.log.error("", e1);
		}

		task.owner.handler.select(e, value, task.owner.textField, task.bypass);
	}
}
