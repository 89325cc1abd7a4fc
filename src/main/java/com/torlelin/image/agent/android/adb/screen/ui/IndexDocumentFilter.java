package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.DocumentFilter;

// Accepts only 1-based result indexes within the current result count; beeps otherwise
class IndexDocumentFilter extends DocumentFilter {
    /**
     * An accepted edit sets the result index and moves the selection to it.
     */
    final IndexTextField textField;

    IndexDocumentFilter(final IndexTextField textField) {
        this.textField = textField;
    }

    @Override
    public void insertString(final DocumentFilter.FilterBypass filterBypass, final int n, final String s, final AttributeSet set) {
        final String text = this.textField.getText();
        try {
            // The text the edit would produce is checked, not the inserted part alone.
            final String string = text.substring(0, n) + s + text.substring(n);
            if (string.equals(text)) {
                return;
            }
            // With 5 results, "3" is stored as index 2, while "0", "6" and non-numbers are
            // rejected.
            final int int1 = Integer.parseInt(string);
            if (int1 > this.textField.dialog.searchResults.length || int1 < 1) {
                throw new IndexOutOfBoundsException();
            }
            this.textField.dialog.hiddenCount = int1 - 1;
            filterBypass.insertString(n, s, set);
            this.textField.dialog.updateResultNavigation(null);
        }
        catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(final DocumentFilter.FilterBypass filterBypass, final int n, final int n2, final String s, final AttributeSet set) {
        final String text = this.textField.getText();
        try {
            final String string = text.substring(0, n) + s + text.substring(n + n2);
            if (string.equals(text)) {
                return;
            }
            // Clearing the field is allowed, but parsing "" still fails after that and gives a
            // beep.
            if (string.equals("")) {
                filterBypass.replace(n, n2, s, set);
            }
            final int int1 = Integer.parseInt(string);
            if (int1 > this.textField.dialog.searchResults.length || int1 < 1) {
                throw new IndexOutOfBoundsException();
            }
            this.textField.dialog.hiddenCount = int1 - 1;
            filterBypass.replace(n, n2, s, set);
            this.textField.dialog.updateResultNavigation(null);
        }
        catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
