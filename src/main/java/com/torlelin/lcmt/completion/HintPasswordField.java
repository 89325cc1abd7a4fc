/*
 * A password field that shows a grey hint while it is empty and unfocused. The focus callbacks
 * remove the hint when focus arrives and put it back when focus leaves an empty field. The
 * showingHint flag makes getText return an empty string while the hint is displayed.
 */
package com.torlelin.lcmt.completion;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;

class HintPasswordField extends JPasswordField implements FocusListener {

    private final String	hint;
    private boolean		showingHint;
    final FieldPanel editor;

    public HintPasswordField(FieldPanel editor, final String hint) {
        // The hint goes in as real text so it is visible; showingHint, set below, hides it from
        // getText.
        super(hint);
        this.editor = editor;
        this.hint = hint;
        this.showingHint = true;
        super.setForeground(Color.GRAY);
        super.addFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
        // getText is empty here when the hint is showing or the field was left blank, so the field
        // is cleared and turned black for typing.
        if(this.getText().isEmpty()) {
            super.setText("");
            super.setForeground(Color.BLACK);
            showingHint = false;
        }
    }
    @Override
    public void focusLost(FocusEvent e) {
        // The hint comes back only when the field was left empty; typed text stays.
        if(this.getText().isEmpty()) {
            super.setText(hint);
            super.setForeground(Color.GRAY);
            showingHint = true;
        }
    }

    // While the hint is displayed the field reports no text.
    @Override
    public String getText() {
    		return showingHint ? "" : super.getText();
    }
}
