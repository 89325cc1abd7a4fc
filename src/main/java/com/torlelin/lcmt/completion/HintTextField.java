/*
 * Text field that shows a gray hint while it is empty. The showingHint flag, not the displayed
 * text, decides whether getText reports "", so the hint never reaches callers as a value.
 */
package com.torlelin.lcmt.completion;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A GUI text component with a hint text, that is shown when the value is empty.
 *
 */
class HintTextField extends JTextField implements FocusListener {
    private final String hint;
    private boolean showingHint;
	final FieldPanel owner;

    public HintTextField(FieldPanel owner, final String hint) {
        super(hint);
        this.owner = owner;
        this.hint = hint;
        this.showingHint = true;
        super.setForeground(java.awt.Color.GRAY);
        super.addFocusListener(this);
    }

    @Override
    public synchronized void focusGained(FocusEvent e) {
        // While the hint shows, getText returns "", so gaining focus clears the hint; text the
        // user typed is left alone.
        if(getText().isEmpty()) {
            super.setText("");
            setForeground(java.awt.Color.BLACK);
            showingHint = false;
        }
    }
    @Override
    public synchronized void focusLost(FocusEvent e) {
        // Losing focus with nothing typed puts the gray hint back.
        if(getText().isEmpty()) {
            super.setText(hint);
            setForeground(java.awt.Color.GRAY);
            showingHint = true;
        }
    }

    @Override
    public synchronized void setText(String t) {
        // Null or empty text brings back the hint rather than leaving the field blank.
        if (!Strings.isNullOrEmpty(t)) {
        	super.setText(t);
            setForeground(java.awt.Color.BLACK);
            showingHint = false;
        } else {
            super.setText(hint);
            setForeground(java.awt.Color.GRAY);
            showingHint = true;
        }
    }

    @Override
    public synchronized String getText() {
        return showingHint ? "" : super.getText();
    }
}
