/*
 * Button bound to a properties dialog; its constructor registers a DialogToggleListener that is
 * given the button itself, so clicks reach the dialog through it.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

class DialogButton extends JButton {
    final PropertiesDialog dialog;

    DialogButton(final PropertiesDialog dialog, final String text) {
        super(text);
        this.dialog = dialog;
        this.addActionListener(new DialogToggleListener(this));
    }
}
