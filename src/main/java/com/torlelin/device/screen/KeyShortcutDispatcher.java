/*
 * Global key event dispatcher for a DevicePanel. Key events without Control or the menu shortcut
 * modifier are forwarded to the device. Events with either modifier are treated as shortcuts: V
 * pastes clipboard text as typed characters, and the arrow keys switch orientation with hardware
 * key press and release pairs. Returning true tells the focus manager that the event was consumed.
 */
package com.torlelin.device.screen;

import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.Rotation;
import com.torlelin.imagestudio.input.events.HardwareKeyEvent;

import imagestudio.Toast;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class KeyShortcutDispatcher implements KeyEventDispatcher {

    final DevicePanel owner;

    KeyShortcutDispatcher(DevicePanel owner) {
        this.owner = owner;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        try {
            // With neither Control nor the menu shortcut mask (Command on macOS) held, the event
            // goes straight to the device, and sendKeyEvent's result decides whether it is
            // consumed.
            if ((!e.isControlDown()) && ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == 0))
                return owner.sendKeyEvent(e);

            if ((e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_V) && (!e.isActionKey())) {
                try {
                    boolean didSomething = false;
                    // Clipboard text becomes one KEY_TYPED event per char: "ab" sends two events
                    // with key code 0, carrying the characters a and b.
                    char[] chars = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).toCharArray();
                    for (final char c : chars) {
                        final KeyEvent event = new KeyEvent(owner.getPanel(), KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, 0, c);
                        // The result stays true once any character has been accepted, and every
                        // character is still sent.
                        didSomething |= owner.sendKeyEvent(event);
                    }
                    if (didSomething) Toast.create("Pasting from clipboard to device...", ToastLength.LENGTH_SHORT).display();
                    return didSomething;
                } catch (Exception ex) {
                    DevicePanel.log.warn("Paste Operation Failed", ex);
                    return false;
                }
            } else if ((e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_LEFT) && (owner.getRotation() == Rotation._0)) {
                try {
                    // The non-short-circuit & sends the release even if the press fails, and the
                    // result is true only when both succeed.
                    return owner.sendInputAction(new HardwareKeyEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, HardwareKey.Landscape)) & owner
                            .sendInputAction(new HardwareKeyEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, HardwareKey.Landscape));
                } catch (Exception ex) {
                    DevicePanel.log.warn("Landscape opertion failed", ex);
                }
            } else if ((e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_UP) && (owner.getRotation() == Rotation._90)) {
                try {
                    return owner.sendInputAction(new HardwareKeyEvent(e.getComponent(), MouseEvent.MOUSE_PRESSED, HardwareKey.Portrait)) & owner.sendInputAction(new HardwareKeyEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED, HardwareKey.Portrait));
                } catch (Exception ex) {
                    DevicePanel.log.warn("Portrait opertion failed", ex);
                }
            }
            // Other shortcut keys, other rotations and failed rotation requests fall through to
            // here, unconsumed.
            return false;

        } catch (Exception e1) {
            // Any other error is logged without its exception, and the event is not consumed.
            DevicePanel.log.error("Failed to process KeyEvent");
            return false;
        }
    }
}
