/*
 * Completion callback that casts the chosen object to String and adds it as a tag; an object that
 * is not a String fails the cast.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.DocumentFilter;

class TagAddHandler implements CompletionHandler {
	final TagPanel panel;
	TagAddHandler(TagPanel panel) {
		this.panel = panel;
	}
	@Override
	public void select(ActionEvent e, Object o, JTextField textField, DocumentFilter.FilterBypass fb) {
		panel.addTag((String) o);
	}
}
