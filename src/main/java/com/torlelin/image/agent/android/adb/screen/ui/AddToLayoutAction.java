/*
 * Adds the element selected in the properties dialog to the layout popup dialog, then refreshes
 * that popup. It passes the type from the selected row's second column, the dialog's cleaned XPath
 * and whether the selected tree node is web.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.DefaultMutableTreeNode;

class AddToLayoutAction implements ActionListener {
   final PropertiesDialog dialog;

   AddToLayoutAction(final PropertiesDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Add to Layout", this);
      final int row = dialog.table.getSelectedRow();
      // String.valueOf turns a null cell into the text null rather than failing.
      final String type = String.valueOf(dialog.table.getValueAt(row, 1));

      final String xPath = dialog.getCleanXPath();
      final DefaultMutableTreeNode node =
         (DefaultMutableTreeNode) dialog.tree.getSelectionPath().getLastPathComponent();
      final DumpNode dumpNode = (DumpNode) node.getUserObject();

      dialog.popupDialog.addElement(type, xPath, dumpNode.isWeb());
      dialog.popupDialog.refresh();
   }
}
