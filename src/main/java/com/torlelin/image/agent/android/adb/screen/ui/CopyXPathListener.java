/*
 * Copies the XPath of the node selected on the device screen to the system clipboard, as "xpath"
 * followed by PropertiesDialog.ASSIGN_OPERATOR and the XPath that XPathFinder generates. The
 * action is recorded first. Nothing is copied when the panel has no dump handler or no selected
 * node.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.XPathFinder;

import imagestudio.actions.ActionRecorder;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Copy unique XPath Action
 */
class CopyXPathListener implements ActionListener {

    final DeviceScreenPanel screen;

    CopyXPathListener(DeviceScreenPanel screen) {
        this.screen = screen;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Copy Unique XPath", this);
        StringSelection stringSelection;
        String text = null;

        if (screen.dumpHandler != null) {
            DumpNode node = screen.dumpHandler.getSelected();
            if (node == null) {
                return;
            }
            text = "xpath";
            text += PropertiesDialog.ASSIGN_OPERATOR;
            text += XPathFinder.getInstance().generateXPath(node, false, true);
            stringSelection = new StringSelection(text);
            // The selection is passed as both the clipboard contents and its owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
        }
    }
}
