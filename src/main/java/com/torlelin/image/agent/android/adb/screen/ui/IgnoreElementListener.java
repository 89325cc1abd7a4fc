/*
 * Marks the node selected in the dump as not visible and repaints the panel. Nothing changes when
 * there is no dump handler or no selection.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ignore Element Action
 */
class IgnoreElementListener implements ActionListener {

    final DeviceScreenPanel screen;

    IgnoreElementListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Ignore Element", this);
        if (screen.dumpHandler != null) {
            DumpNode node = screen.dumpHandler.getSelected();
            if (node == null) {
                return;
            }
            node.setVisible(false);
            screen.repaint();
        }
    }
}
