/*
 * Keeps the dialog's XPath search in step with a text document by calling applyXPathText after
 * each insertion or removal of text.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener {
    final PropertiesDialog dialog;

    DocumentChangeListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void removeUpdate(final DocumentEvent documentEvent) {
        this.dialog.applyXPathText();
    }

    @Override
    public void insertUpdate(final DocumentEvent documentEvent) {
        this.dialog.applyXPathText();
    }

    /**
     * Attribute-only changes leave the text as it was, so no new search is started.
     */
    @Override
    public void changedUpdate(final DocumentEvent documentEvent) {
    }
}
