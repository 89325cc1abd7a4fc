/*
 * Copies the properties dialog's cleaned XPath to the system clipboard as it is. Unlike the unique
 * XPath copy actions, it adds no xpath prefix or assignment operator.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyXPathAction implements ActionListener {
   final PropertiesDialog dialog;

   CopyXPathAction(final PropertiesDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Copy XPath", this);
      final String xpath = dialog.getCleanXPath();
      // StringSelection serves as both the transferable and the clipboard owner.
      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(stringSelection, stringSelection);
   }
}
