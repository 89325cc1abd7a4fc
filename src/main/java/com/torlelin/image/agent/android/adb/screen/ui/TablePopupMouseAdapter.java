/*
 * Shows the property table's context menu and sets which items are enabled from the property in
 * the selected row. Both press and release are checked because Swing reports the popup trigger on
 * press on some platforms and on release on others.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpProperty;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TablePopupMouseAdapter extends MouseAdapter {
    final PropertiesDialog dialog;

    TablePopupMouseAdapter(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mousePressed(final MouseEvent mouseEvent) {
        this.handlePopup(mouseEvent);
    }

    @Override
    public void mouseReleased(final MouseEvent mouseEvent) {
        this.handlePopup(mouseEvent);
    }

    private void handlePopup(final MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            final int selectedRow = this.dialog.table.getSelectedRow();
            // With no row selected, no menu is shown at all.
            if (selectedRow < 0) {
                return;
            }
            // Column 0 holds the property name, used as the key into the selected dump's
            // properties.
            final String string = String.valueOf(this.dialog.table.getValueAt(selectedRow, 0));
            if (string != null && this.dialog.selectedDump != null) {
                final DumpProperty property = this.dialog.selectedDump.getProperties().get(string);
                // Adding a command is allowed in automation mode even for names with no matching
                // property; in tmOnlyMode the add-command item's state is left as it was.
                boolean enabled = StudioConfig.automationMode || property != null;
                if (!StudioConfig.tmOnlyMode) {
                    this.dialog.addCommandMenu.setEnabled(enabled);
                }
                // Copy is disabled for clickable elements, and copy-XPath and add-filter need a
                // property that exists and is searchable.
                this.dialog.copyItem.setEnabled(enabled && !this.dialog.selectedDump.isClickable());
                this.dialog.copyXPathItem.setEnabled(property != null && property.isSearchable());
                this.dialog.addFilterItem.setEnabled(property != null && property.isSearchable());
            }
            // The menu is still shown when no dump is selected, with item states left from the
            // previous time.
            this.dialog.popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
        }
    }
}
