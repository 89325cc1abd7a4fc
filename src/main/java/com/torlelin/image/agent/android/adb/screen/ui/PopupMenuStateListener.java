/*
 * Sets the panel's hoverSuppressed flag while its popup menu is showing and clears it when the
 * menu hides or is cancelled. KeyEventDispatcherImpl keeps inspect mode off while the flag is set.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listener attached to the popup menu
 */
class PopupMenuStateListener implements PopupMenuListener {

    final DeviceScreenPanel screen;

    PopupMenuStateListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        screen.hoverSuppressed = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        screen.hoverSuppressed = false;
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        screen.hoverSuppressed = false;
    }
}
