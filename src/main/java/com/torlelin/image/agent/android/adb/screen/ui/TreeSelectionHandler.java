/*
 * Forwards selections in the dialog's tree to the dump provider, so other views follow the chosen
 * node. While dialog.ignoreSelection is set, changes are dropped, so selections made from code are
 * not sent back to the provider.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

class TreeSelectionHandler
implements TreeSelectionListener {
    final PropertiesDialog dialog;

    TreeSelectionHandler(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
        if (this.dialog.ignoreSelection) {
            return;
        }
        Object object = this.dialog.tree.getLastSelectedPathComponent();
        // Only tree nodes whose user object is a DumpNode are forwarded; other rows, and a cleared
        // selection, are ignored.
        if (object != null && object instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode)object).getUserObject();
            if (userObject instanceof DumpNode) {
                this.dialog.dumpProvider.setSelected((DumpNode)userObject);
            }
        }
    }
}
