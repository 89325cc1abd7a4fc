/*
 * Copies the selected property row of the properties dialog to the system clipboard as the name,
 * the assignment operator and the value.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopySelectedPropertyAction implements ActionListener {
   final PropertiesDialog dialog;

   CopySelectedPropertyAction(final PropertiesDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Copy", this);
      // Make sure a property is selected.
      final int currentRow = dialog.table.getSelectedRow();
      if (currentRow < 0) {
         return;
      }

      // Store in clipboard.
      final String text = dialog.table.getValueAt(currentRow, 0) +
                          PropertiesDialog.ASSIGN_OPERATOR +
                          dialog.table.getValueAt
                             (-(currentRow + 2), 1);
      final StringSelection stringSelection =
         new StringSelection(String.valueOf(text));
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
   }
}
