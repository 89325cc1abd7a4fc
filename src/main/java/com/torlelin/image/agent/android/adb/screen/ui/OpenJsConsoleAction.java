/*
 * Menu action that opens the shared JavascriptConsole for the panel's device, handing it the
 * selected dump node when that node is a web element.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;

import imagestudio.actions.ActionRecorder;
import imagestudio.actions.JavascriptConsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OpenJsConsoleAction implements ActionListener {
    final DeviceScreenPanel screen;
    OpenJsConsoleAction(DeviceScreenPanel screen) {
        this.screen = screen;
    }
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Open Javascript Console", this);
        DumpWebElement selectedWebElement = null;
        DumpNode selected = null;
        if (screen.dumpHandler != null) {
            selected = screen.dumpHandler.getSelected();
            if (selected != null && selected instanceof DumpWebElement) {
                selectedWebElement = (DumpWebElement) selected;
            }
        }
        // The console still opens when there is no dump handler, no selection or a selection that
        // is not a web element; the element argument is then null.
        JavascriptConsole.getInstance()
           .open(e, screen.device, selectedWebElement);
    }
}
