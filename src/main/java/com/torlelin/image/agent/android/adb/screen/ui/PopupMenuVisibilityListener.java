/*
 * Sets the panel's hoverSuppressed flag when a popup menu becomes visible and clears it when the
 * menu becomes invisible or is cancelled, so hover handling stays suppressed while the menu is
 * open.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuVisibilityListener implements PopupMenuListener {
    final DeviceScreenPanel screen;

    PopupMenuVisibilityListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        screen.hoverSuppressed = true;
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        screen.hoverSuppressed = false;
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
        screen.hoverSuppressed = false;
    }
}
