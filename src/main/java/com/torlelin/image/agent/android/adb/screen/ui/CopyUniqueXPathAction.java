/*
 * Copies to the system clipboard a unique XPath generated for the dump node chosen in the tree
 * popup menu. The XPath is prefixed with xpath and the dialog's assignment operator.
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

class CopyUniqueXPathAction implements ActionListener {
   final DumpNode element;
   final TreePopupListener menuListener;

   CopyUniqueXPathAction(final TreePopupListener treePopupListener, final DumpNode dumpNode) {
      menuListener = treePopupListener;
      element = dumpNode;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Copy Unique XPath", this);
      // Store in clipboard.
      final String xpath =
         "xpath" + PropertiesDialog.ASSIGN_OPERATOR
                 + XPathFinder.getInstance().generateXPath(element, false, true);
      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
      clpbrd.setContents(stringSelection, stringSelection);
   }
}
