/*
 * Lets the user jump to a search result by typing its number. Each edit is first applied to a copy
 * of the field text. If that copy parses and lies in range, the dialog's zero-based result index
 * is set, the edit is let through, and updateResultNavigation(null) selects that result. Any
 * failure beeps and leaves the field unchanged.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.DocumentFilter;

// Accepts only 1-based result indexes within the current result count; beeps otherwise
class IndexDocumentFilter extends DocumentFilter {
    /**
     * The field whose text is checked; its dialog supplies the result array and the index that
     * edits change.
     */
    final IndexTextField textField;

    IndexDocumentFilter(final IndexTextField textField) {
        this.textField = textField;
    }

    @Override
    public void insertString(final DocumentFilter.FilterBypass filterBypass, final int offset, final String addedText, final AttributeSet attributes) {
        final String text = this.textField.getText();
        try {
            final String newText = text.substring(0, offset) + addedText + text.substring(offset);
            // An edit that would leave the text as it is gets dropped with no beep and no
            // navigation.
            if (newText.equals(text)) {
                return;
            }
            // Non-numeric text throws NumberFormatException and lands in the catch, which beeps;
            // with 5 results, "7" is rejected as out of range, while "3" is accepted.
            final int number = Integer.parseInt(newText);
            if (number > this.textField.dialog.searchResults.length || number < 1) {
                throw new IndexOutOfBoundsException();
            }
            // The field shows 1-based numbers but hiddenCount is zero-based, so typing "3" stores
            // 2; it is set before the insert so navigation reads the new value.
            this.textField.dialog.hiddenCount = number - 1;
            filterBypass.insertString(offset, addedText, attributes);
            this.textField.dialog.updateResultNavigation(null);
        }
        catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(final DocumentFilter.FilterBypass filterBypass, final int offset, final int length, final String addedText, final AttributeSet attributes) {
        final String text = this.textField.getText();
        try {
            final String newText = text.substring(0, offset) + addedText + text.substring(offset + length);
            if (newText.equals(text)) {
                return;
            }
            // Clearing the field is applied directly so it can be retyped; parsing "" then throws,
            // and the catch beeps after the deletion has already happened.
            if (newText.equals("")) {
                filterBypass.replace(offset, length, addedText, attributes);
            }
            final int number = Integer.parseInt(newText);
            if (number > this.textField.dialog.searchResults.length || number < 1) {
                throw new IndexOutOfBoundsException();
            }
            this.textField.dialog.hiddenCount = number - 1;
            filterBypass.replace(offset, length, addedText, attributes);
            this.textField.dialog.updateResultNavigation(null);
        }
        catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
