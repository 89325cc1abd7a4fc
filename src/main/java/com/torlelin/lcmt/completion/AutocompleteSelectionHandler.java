/*
 * Handles the choice of an autocomplete entry by replacing the field's whole text with the chosen
 * value through the filter bypass, so the owning document filter's own checks are not applied to
 * it.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class AutocompleteSelectionHandler implements CompletionHandler {
	final FieldPanel editor;
	
	AutocompleteSelectionHandler(FieldPanel editor) {
		this.editor = editor;
	}
	
	@Override
	public void select(ActionEvent e, Object data, JTextField field, DocumentFilter.FilterBypass filterBypass) {
		try {
			// data must be a String or the cast throws; replacing from offset 0 over the full
			// length discards everything typed so far.
			filterBypass.replace(0, filterBypass.getDocument().getLength(), (String) data, null);
		} catch (BadLocationException ex) {
			// A bad location is only logged, and the field keeps its previous text.
			FieldPanel.log.warn("Autocomplete selection failed", ex);
		}
	}
}
