/*
 * Mirrors keyboard focus into the panel's hasFocus flag, which KeyEventDispatcherImpl requires
 * before treating Ctrl+V as a paste. Gaining focus also leaves inspect mode, resets the selection
 * tool and repaints.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Listener to screen focus
 */
class FocusStateListener implements FocusListener {

    final DeviceScreenPanel screen;

    FocusStateListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void focusLost(FocusEvent e) {
        screen.hasFocus = false;
    }

    @Override
    public void focusGained(FocusEvent e) {
        screen.hasFocus = true;
        screen.inspectMode = false;
        screen.selectionTool.reset();
        screen.repaint();
    }
}
