/*
 * Serves the selected dump node's properties to a two-column Swing table, with the property type
 * on the left and the value on the right. It reads the node from the properties dialog on every
 * call, so the table follows the current selection. Non-negative rows show x, y, width and height
 * from the node's screen bounds, while encoded negative rows return the stored values.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpProperty;

import java.util.Collection;

import javax.swing.table.AbstractTableModel;

class PropertiesTableModel extends AbstractTableModel {
   final PropertiesDialog dialog;

   PropertiesTableModel(final PropertiesDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public String getColumnName(final int column) {
      return column == 0 ? "Property" : "Value";
   }

   @Override
   public Object getValueAt(final int row, final int column) {
      if (dialog.selectedDump == null) {
         return null;
      }

      // rows below -1 encode row -(row + 2) and skip the on-screen correction
      final int managedRow = row < -1 ? -(row + 2) : row;
      final Collection<DumpProperty> properties =
         dialog.selectedDump.getProperties().values();
      // The map's values are copied to an array on every call and indexed by managedRow, so row
      // order is the map's iteration order.
      final DumpProperty property = properties.toArray
         (new DumpProperty[properties.size()])[managedRow];
      String value = property.getValue();
      if (row > -1) {
         // on screen
         if (property.getType().equals("x") &&
             (int) Double.parseDouble(value) != dialog.selectedDump.getScreenBounds().x) {
            value = String.valueOf(dialog.selectedDump.getScreenBounds().x);
         } else if (property.getType().equals("y") &&
                    (int) Double.parseDouble(value) != dialog.selectedDump.getScreenBounds().y) {
            value = String.valueOf(dialog.selectedDump.getScreenBounds().y);
         } else if (property.getType().equals("width") &&
                    (int) Double.parseDouble(value) != dialog.selectedDump.getScreenBounds().width) {
            value = String.valueOf
               (dialog.selectedDump.getScreenBounds().width);
         } else if (property.getType().equals("height") &&
                    (int) Double.parseDouble(value) != dialog.selectedDump.getScreenBounds().height) {
            value = String.valueOf
               (dialog.selectedDump.getScreenBounds().height);
         }
      }

      return column == 0 ? property.getType() : value;
   }

   @Override
   public int getRowCount() {
      // No selection, or a selected node whose isEnabled is true, yields an empty table.
      if (dialog.selectedDump == null || dialog.selectedDump.isEnabled()) {
         return 0;
      }
      return dialog.selectedDump.getProperties().size();
   }

   @Override
   public int getColumnCount() {
      return 2;
   }
}
