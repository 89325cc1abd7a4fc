/*
 * Copies to the system clipboard the XPath that XPathFinder generates for the tree popup's dump
 * node with both flags set. The XPath is prefixed with xpath and the assignment operator, for the
 * menu entry labelled skip text.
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

class CopyUniqueXPathSkipTextAction implements ActionListener {
   final DumpNode element;
   final TreePopupListener menuListener;

   CopyUniqueXPathSkipTextAction(final TreePopupListener treePopupListener,
                                 final DumpNode dumpNode) {
      menuListener = treePopupListener;
      element = dumpNode;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Copy Unique XPath (skip text)", this);
      // Store in clipboard.
      final String xpath =
         "xpath" + PropertiesDialog.ASSIGN_OPERATOR
                 + XPathFinder.getInstance().generateXPath(element, true, true);
      // The StringSelection is passed to setContents both as the content and as its own clipboard
      // owner.
      final StringSelection stringSelection = new StringSelection(xpath);
      final Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
      clpbrd.setContents(stringSelection, stringSelection);
   }
}
