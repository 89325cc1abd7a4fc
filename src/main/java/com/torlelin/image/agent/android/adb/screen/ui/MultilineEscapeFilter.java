/*
 * Document filter that keeps text on one line by replacing each newline with a backslash followed
 * by n, both on insert and on replace.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class MultilineEscapeFilter
extends DocumentFilter {
    final PropertiesDialog dialog;

    MultilineEscapeFilter(PropertiesDialog propertiesDialog) {
        this.dialog = propertiesDialog;
    }

    @Override
    public void insertString(DocumentFilter.FilterBypass filterBypass, int n, String string, AttributeSet attributeSet) throws BadLocationException {
        filterBypass.insertString(n, string.replaceAll("\\n", "\\\\n"), attributeSet);
    }

    @Override
    public void replace(DocumentFilter.FilterBypass filterBypass, int n, int n2, String string, AttributeSet attributeSet) throws BadLocationException {
        // When a full "xpath" entry is pasted anywhere but offset 0, its prefix is removed, so
        // only the path is added to text that is already there.
        if (string.startsWith("xpath" + PropertiesDialog.ASSIGN_OPERATOR) && n != 0) {
            string = string.substring(("xpath" + PropertiesDialog.ASSIGN_OPERATOR).length());
        }
        filterBypass.replace(n, n2, string.replaceAll("\\n", "\\\\n"), attributeSet);
    }
}
