/*
 * Keeps a PromptTextField's hint in step with its content. After each insert or removal, the hint
 * is hidden if text remains and shown if the field is empty; deleting the last character, for
 * example, brings the hint back. Attribute-only changes leave the hint untouched.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Prompt Document Listener
 */
class PromptDocumentListener implements DocumentListener {

    final PromptTextField textField;

    PromptDocumentListener(PromptTextField textField) {
        this.textField = textField;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        if (textField.getText() != null && textField.getText().length() > 0) {
            textField.setHintVisible(false);
        } else {
            textField.setHintVisible(true);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        if (textField.getText() != null && textField.getText().length() > 0) {
            textField.setHintVisible(false);
        } else {
            textField.setHintVisible(true);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // don't care
    }

}
