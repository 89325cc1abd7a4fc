package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.HybridWebElement;
import com.torlelin.imagestudio.model.XPathUtils;

import imagestudio.actions.ActionRecorder;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddToFilterAction implements ActionListener {
    final PropertiesDialog dialog;

    AddToFilterAction(PropertiesDialog propertiesDialog) {

        dialog = propertiesDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.recordAction("Add to Filter", this);
        int[] rows = dialog.table.getSelectedRows();
        // With nothing selected, the clipboard and the XPath field stay unchanged.
        if (rows == null || rows.length == 0) {
            return;
        }
        if (dialog.table.getSelectedRow() < 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("xpath").append(PropertiesDialog.ASSIGN_OPERATOR).append("//*[");
        for (int i = 0; i < rows.length; i++) {
            if (i != 0) {
                builder.append(" and ");
            }
            String strInQuotes = XPathUtils
                    .generateConcatForXPath(HybridWebElement
                            .removeIframe(dialog.table.getValueAt(-(rows[i] + 2),
                                    1).toString()));
            builder.append("@").append(dialog.table.getValueAt(rows[i], 0));
            builder.append("=").append(strInQuotes);
        }
        builder.append("]");
        String xPath = builder.toString();
        StringSelection ss = new StringSelection(xPath);
        // The clipboard always receives the full string, including the "xpath" prefix.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);

        String xPathText = dialog.xPathField.getText();

        if (xPathText != null && xPathText.length() > 0) {
            // When text is already present, the prefix is dropped before appending, so the prefix
            // is not repeated in the field.
            if (xPath.startsWith("xpath" + PropertiesDialog.ASSIGN_OPERATOR)) {
                xPath = xPath.substring(("xpath" + PropertiesDialog.ASSIGN_OPERATOR).length());
            }
            dialog.xPathField.setText(xPathText + xPath);
        } else {
            dialog.xPathField.setText(xPath);
        }
    }
}
