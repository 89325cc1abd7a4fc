/*
 * Builds and shows a context menu for the dump tree when a mouse event is the popup trigger. The
 * node under the cursor is selected and becomes the target of the per-node actions. The other
 * actions reach the properties dialog through this listener's dialog field. Which items appear or
 * are enabled depends on the mode flags, the device kind and the node's clickable and web state.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.BaseDevice2;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.application.StudioConfig;
import com.torlelin.utils.Resources;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreePopupListener extends MouseAdapter {
   final PropertiesDialog dialog;

   TreePopupListener(final PropertiesDialog dialog) {
      this.dialog = dialog;
   }

   private void showPopupMenu(final MouseEvent e) {
      final int x = e.getX();
      final int y = e.getY();
      final JTree tree = (JTree) e.getSource();
      final TreePath path = tree.getPathForLocation(x, y);
      // Clicks away from any node show no menu and leave the selection unchanged.
      if (path == null) {
         return;
      }
      // Selecting first keeps the dialog's selection in step with the node the menu acts on.
      tree.setSelectionPath(path);
      final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
      final DumpNode dumpNode = (DumpNode) node.getUserObject();
      if (dumpNode == null) {
         return;
      }

      final JPopupMenu popup = new JPopupMenu();
      JMenuItem item = new JMenuItem("Ignore");
      popup.add(item);

      item.addActionListener(new IgnoreElementAction(this, dumpNode));

      final JMenuItem extractMenuItem = new JMenuItem(Resources.getString("propertiesDialog.extractObject"));
      extractMenuItem.addActionListener(new ExtractObjectAction(this));
      final JMenuItem refreshMenuItem = new JMenuItem(Resources.getString("propertiesDialog.extractMultipleObjects"));
      refreshMenuItem.addActionListener(new ExtractMultipleObjectsAction(this));
      // The two extract items are always created, but they are added only outside automation mode
      // and tm-only mode.
      if (!StudioConfig.automationMode) {
         if (!StudioConfig.tmOnlyMode) {
            popup.add(extractMenuItem);
            popup.add(refreshMenuItem);
         }
      }

      item = new JMenuItem("Copy Unique XPath");
      item.addActionListener(new CopyUniqueXPathAction(this, dumpNode));
      popup.add(item);

      item = new JMenuItem("Copy Unique XPath (skip text)");
      item.addActionListener(new CopyUniqueXPathSkipTextAction(this, dumpNode));
      popup.add(item);

      item = new JMenuItem("API Call");
      item.addActionListener(new ApiCallActionListener(this, dumpNode));
      boolean enabled = false;
      if (dialog.device != null) {
         // Enabled for any WPDeviceImpl node, or for a non-clickable node on an iOS or BaseDevice2
         // device. It is never enabled for a web node or when there is no device. For example, a
         // clickable native node is enabled on a WP device but not on iOS.
         enabled = (dialog.device instanceof BaseIosDevice && !dumpNode.isClickable())
                 |  dialog.device instanceof WPDeviceImpl
                 | (dialog.device instanceof BaseDevice2 && !dumpNode.isClickable());

         enabled &= !dumpNode.isWeb();
      }
      item.setEnabled(enabled);
      popup.add(item);

      item = new JMenuItem("Add to Layout");
      item.addActionListener(new AddToLayoutListener(this, dumpNode));
      // Mirrors the enabled state of the dialog's own addLayoutItem.
      item.setEnabled(dialog.addLayoutItem.isEnabled());
      popup.add(item);

      dialog.repaint();
      popup.show(tree, x, y);
   }

   @Override
   public void mousePressed(final MouseEvent e) {
      // Both press and release are checked because platforms differ on which of them is the popup
      // trigger.
      if (e.isPopupTrigger()) {
         showPopupMenu(e);
      }
   }

   @Override
   public void mouseReleased(final MouseEvent e) {
      if (e.isPopupTrigger()) {
         showPopupMenu(e);
      }
   }
}
