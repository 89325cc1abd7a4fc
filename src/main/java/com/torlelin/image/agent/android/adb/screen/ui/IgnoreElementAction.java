/*
 * Hides the dump node chosen in the tree popup menu. The node is marked not visible and added to
 * the dialog's dumps collection, and the spy view is repainted so the change shows at once.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import imagestudio.actions.ActionRecorder;

class IgnoreElementAction implements ActionListener {
   final DumpNode element;
   final TreePopupListener menuListener;

   IgnoreElementAction(final TreePopupListener treePopupListener, final DumpNode dumpNode) {
      menuListener = treePopupListener;
      element = dumpNode;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("Ignore", this);
      element.setVisible(false);
      menuListener.dialog.dumps.add(element);
      menuListener.dialog.repaintSpy();
   }
}
