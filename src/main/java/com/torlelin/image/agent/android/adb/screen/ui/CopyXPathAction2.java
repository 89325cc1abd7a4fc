/*
 * Menu action that copies an XPath locator for the node selected in the device screen's current
 * dump to the system clipboard. The copied text is "xpath", then PropertiesDialog.ASSIGN_OPERATOR,
 * then the path XPathFinder builds. Nothing is copied when the panel has no dump handler or no
 * selection.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.XPathFinder;

import imagestudio.actions.ActionRecorder;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyXPathAction2 implements ActionListener {
    final DeviceScreenPanel screen;
    CopyXPathAction2(DeviceScreenPanel screen) {
        this.screen = screen;
    }
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Copy Unique XPath (skip text)", this);
        DumpNode selected = null;
        if (screen.dumpHandler != null) {
            selected = screen.dumpHandler.getSelected();
            if (selected == null) return;
            String xpath = "xpath" + PropertiesDialog.ASSIGN_OPERATOR
                           + XPathFinder.getInstance()
                              .generateXPath(selected, true, true);
            StringSelection stringSelection = new StringSelection(xpath);
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The StringSelection is both the contents and the clipboard owner, so it receives the
            // lostOwnership callback when other content replaces it.
            clpbrd.setContents(stringSelection, stringSelection);
        }
    }
}
