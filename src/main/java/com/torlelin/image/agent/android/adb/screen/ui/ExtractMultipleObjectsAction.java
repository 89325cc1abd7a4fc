/*
 * Popup menu action that records itself under its resource key and asks the properties dialog,
 * reached through the tree popup listener, to refresh its elements.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractMultipleObjectsAction implements ActionListener {
   final TreePopupListener menuListener;

   ExtractMultipleObjectsAction(final TreePopupListener treePopupListener) {
      menuListener = treePopupListener;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("propertiesDialog.extractMultipleObjects", this);
      menuListener.dialog.refreshElements();
   }
}
