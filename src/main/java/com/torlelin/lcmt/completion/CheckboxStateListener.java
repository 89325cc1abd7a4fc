/*
 * Forwards a checkbox's selection changes to its form field as boolean SET values, passing the
 * panel's editor component as the source of the change.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckboxStateListener implements ItemListener {
	final FormField field;
	final FieldPanel editor;

	CheckboxStateListener(FieldPanel editor, FormField field) {
		this.editor = editor;
		this.field = field;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Each toggle fires one event with either DESELECTED or SELECTED, so it produces one SET
		// of false or true; any other state code is ignored.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			field.valueChanged(FieldAction.SET, FieldValue.ofBoolean(false), editor.editor);
		} else if (e.getStateChange() == ItemEvent.SELECTED) {
			field.valueChanged(FieldAction.SET, FieldValue.ofBoolean(true), editor.editor);
		}
	}
}
