/*
 * Shows the owning PromptTextField's hint when the field loses focus with no text, and hides the
 * hint again when focus returns.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHandler implements FocusListener {
    final PromptTextField owner;

    FocusHandler(final PromptTextField component) {
        owner = component;
    }

    @Override
    public void focusGained(final FocusEvent e) {
        if (owner.isHintVisible()) {
            owner.setHintVisible(false);
        }
    }

    @Override
    public void focusLost(final FocusEvent e) {
        assert (!owner.isHintVisible());
        if (!owner.hasText(owner.getText())) {
            owner.setHintVisible(true);
        }
    }
}
