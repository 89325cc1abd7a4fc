/*
 * Global key dispatcher for the device screen panel. While the panel has focus, V with Ctrl or the
 * platform menu-shortcut modifier reads the clipboard text and pastes it on a new thread through
 * PasteTask. Every other press, and every release, updates inspect mode, which is on only while
 * Alt is held. dispatchKeyEvent always returns false, so each event still reaches its normal
 * target.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

/**
 * Global keyboard actions
 */
class KeyEventDispatcherImpl implements KeyEventDispatcher {

    DeviceScreenPanel screen;

    public KeyEventDispatcherImpl(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean isFastPasteEnabled = ProjectManager.getInstance().getCurrentProject().isFlagSet(ProjectProperty.FAST_PASTE);
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            handleKeyEvent(e, false);
        } else if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (screen.hasFocus && e.getKeyCode() == KeyEvent.VK_V && (e.isControlDown() || (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)) {
                try {
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // If the clipboard holds no text, getData or the cast throws; the paste is
                    // then skipped and a warning is logged.
                    String text = (String) clipboard.getData(DataFlavor.stringFlavor);
                    // The device call runs off the event thread so that key dispatch is not
                    // blocked while it completes.
                    Thread t = new Thread(new PasteTask(KeyEventDispatcherImpl.this, isFastPasteEnabled, text));
                    t.start();
                } catch (Exception ex) {
                    Log4jConfigurator.getLogger(this).warn("Could not paste from clipboard", ex);
                }
            } else {
                handleKeyEvent(e, true);
            }
        }
        return false;
    }

    void handleKeyEvent(KeyEvent e, boolean isPressed) {
        if (StudioConfig.manualMode) return;
        boolean oldInspectMode = screen.inspectMode;
        screen.inspectMode = false;

        // While a popup menu is open, inspect mode is forced off, and the early return skips the
        // selection reset.
        if (screen.hoverSuppressed) {
            return;
        }
        screen.inspectMode = e.isAltDown() && isPressed;
        // The selection is reset only when inspect mode goes from on to off, for example when Alt
        // is released after inspecting.
        if (oldInspectMode && !screen.inspectMode) {
            screen.selectionTool.reset();
            screen.repaint();
        }
    }
}
