/*
 * Runs one completion round for a text field. On a worker thread it takes a snapshot of the text
 * up to the caret under the filter's lock and asks the field configuration to COMPLETE it. A list
 * response is then handled on the event thread, which inserts and selects the rest of the first
 * suggestion and opens a popup of suggestions below the typed text. Menu items and the Enter key
 * hand the chosen value to the filter's completion handler through listeners that keep this task
 * for its bypass and owner.
 */
package com.torlelin.lcmt.completion;

import com.google.common.collect.Iterables;

import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.DocumentFilter.FilterBypass;

import lombok.SneakyThrows;

import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.ListItem;

class AutoCompleteTask extends SwingWorker<Object, List<ListItem>> {
	final int offset;
	final String text;
	final FilterBypass bypass;
	final TagInputFilter owner;

	AutoCompleteTask(TagInputFilter owner, int offset, String text,
			FilterBypass bypass) {
		this.owner = owner;
		this.offset = offset;
		this.text = text;
		this.bypass = bypass;
	}

	@Override
	@SneakyThrows
	protected Object doInBackground() {
		// content is kept to detect later edits, while value is only the part before the caret;
		// for example, the text "apple" with the caret at 2 gives "ap".
		final String content, value;
		synchronized (owner.lock) {
			content = owner.textField.getText();
			value = content.substring(0, owner.textField.getCaretPosition());
		}

		final ChangeResult result = owner.context.valueChanged(
				FieldAction.COMPLETE, FieldValue.ofString(value),
				owner.textField);

		// Any other response, including null, skips the popup and goes straight to wiring the
		// Enter listener.
		if (result.response instanceof List) {
			// Swing components are read and changed only on the event thread.
			FutureTask<Boolean> shown = new FutureTask<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
			// The pixel box of the position just past the typed text, used to place the popup
			// directly under it.
			Rectangle rect = owner.textField.modelToView(offset
					+ text.length());

			synchronized (owner.lock) {
				// update the popup only if the text has not changed meanwhile
				if (owner.textField.getText().equals(content)) {
					List<ListItem> response = result.response;
					Iterables.filter(response, owner.allowedPredicate);

					if (response.isEmpty()) {
						Object obj = owner.textField
								.getClientProperty("popup");
						if (obj instanceof JPopupMenu)
							((JPopupMenu) obj).setVisible(false);

						owner.textField.requestFocusInWindow();
						return false;
					}

					// The part of the first suggestion after the prefix: prefix "ap" and
					// suggestion "apple" give "ple", which is inserted after the typed text and
					// left selected so further typing replaces it.
					String selection = response.get(0).value.toString()
							.substring(value.length());
					// The bypass writes straight to the document, so this insertion does not pass
					// through the filter again.
					bypass.insertString(offset + text.length(), selection,
							null);
					owner.textField.setSelectionStart(offset
							+ text.length());
					owner.textField.setSelectionEnd(offset + text.length()
							+ selection.length());

					JPopupMenu popup = new JPopupMenu();
					// Stored on the field so that a later round with no suggestions can find and
					// hide this popup.
					owner.textField.putClientProperty("popup", popup);
					popup.addPopupMenuListener(new PopupMenuKeyHandler(
							AutoCompleteTask.this, popup));
					JMenuItem item;
					for (ListItem listItem : response) {
						String itemValue = (String) listItem.value;
						String itemText = listItem.displayName;

						// An entry whose display name equals the whole field text is left out of
						// the menu.
						if (itemText.equals(owner.textField.getText()))
							continue;

						item = new JMenuItem("<html>" + itemText
								+ "</html>");
						item.addActionListener(new ItemSelectionListener(
								AutoCompleteTask.this, itemValue));
						popup.add(item);
					}

					popup.show(owner.textField, rect.x, rect.y
							+ rect.height);
				}
			}
					return true;
				}
			});
			// invokeAndWait blocks the worker until the event-thread step finishes; false, meaning
			// no suggestions, ends the round before the Enter listener is added.
			SwingUtilities.invokeAndWait(shown);
			if (!shown.get())
				return null;
		}

		// The Enter listener is added only when the field has no action listener yet, so repeated
		// rounds do not stack listeners.
		if (owner.textField.getActionListeners().length == 0) {
			owner.textField
					.addActionListener(new EnterActionListener(this));
		}
		return null;
	}
}
