/*
 * Handler for the "Show Hidden" check box. It reads the box state, reruns the XPath search, then
 * updates the flags across the whole dump tree and repaints the spy view.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dumptree.DumpTreeNode;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowHiddenToggleListener implements ActionListener {
    final PropertiesDialog dialog;

    ShowHiddenToggleListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        ActionRecorder.record("Show Hidden", this);
        final boolean selected = this.dialog.showHidden.isSelected();
        this.dialog.applyXPathText();
        // When checked, every node's flag is reset with setFlaggedTree(false); when unchecked,
        // flagTree marks the tree from the root instead.
        if (selected) {
            DumpTreeNode.setFlaggedTree(this.dialog.dumpProvider.getRoot(), false);
        }
        else {
            DumpTreeNode.flagTree(this.dialog.dumpProvider.getRoot(), true);
        }
        this.dialog.repaintSpy();
    }
}
