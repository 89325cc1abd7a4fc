/*
 * Text field for the current search-result number; it installs an IndexDocumentFilter on its own
 * document, so typed values are checked against the dialog's result count.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

class IndexTextField extends JTextField {
    final PropertiesDialog dialog;

    IndexTextField(final PropertiesDialog dialog, final String text) {
        super(text);
        this.dialog = dialog;
        ((AbstractDocument)this.getDocument()).setDocumentFilter(new IndexDocumentFilter(this));
    }
}
