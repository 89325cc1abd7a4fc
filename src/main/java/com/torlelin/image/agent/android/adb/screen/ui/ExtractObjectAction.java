/*
 * Popup menu action that records itself and imports an element. It uses an ElementImporter built
 * on an ImageContext that wraps the properties dialog's dumpSource, reached through the tree popup
 * listener.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.ElementImporter;
import com.torlelin.image.ImageContext;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtractObjectAction implements ActionListener {
   final TreePopupListener menuListener;

   ExtractObjectAction(final TreePopupListener treePopupListener) {
      menuListener = treePopupListener;
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      ActionRecorder.record("propertiesDialog.extractObject", this);
      final ElementImporter importer =
         new ElementImporter(new ImageContext(menuListener.dialog.dumpSource));
      importer.importElement();
   }
}
