/*
 * Keeps the panel's hover handling suppressed while a popup menu shows: hoverSuppressed is set on
 * show and cleared when the menu hides or is cancelled.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuStateListener2 implements PopupMenuListener {
    final DeviceScreenPanel screen;
    PopupMenuStateListener2(DeviceScreenPanel screen) {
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
