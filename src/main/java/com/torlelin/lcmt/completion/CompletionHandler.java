/*
 * Callback for a chosen completion value, given the event, the text field and its document bypass.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.DocumentFilter.FilterBypass;

public interface CompletionHandler {
	void select(ActionEvent event, Object value, JTextField field, FilterBypass bypass);
}
