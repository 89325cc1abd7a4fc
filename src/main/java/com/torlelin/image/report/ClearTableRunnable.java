/*
 * After a Yes answer to a confirmation dialog, clears the report table. It builds a RemoveRowsEdit
 * over every row of the step table model, then asks ReportRecorder to refresh the model.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.Dialogs;

import java.util.ArrayList;

import javax.swing.JOptionPane;

class ClearTableRunnable implements Runnable {
    final ClearTableListener listener;

    ClearTableRunnable(ClearTableListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Confirm returns 0 for the first option, Yes; a No answer or closing the dialog leaves
        // the table untouched.
        if (Dialogs.confirm("Do you want to clear report table?", "Clear Report", JOptionPane.YES_NO_OPTION) == 0) {
            ReportPanel contentPanel = ReportRecorder.getInstance().getView().getContentPanel();
            StepTableModel model = (StepTableModel) contentPanel.getTable().getModel();
            // The indices cover every row in order: a model with 3 rows gives {0, 1, 2}, and an
            // empty model gives an empty array.
            int[] indices = new int[model.getRows().size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            // The copy fixes the edit's row list as it was at this moment, apart from later
            // changes to the model's own list.
            ArrayList rows = new ArrayList<>(model.getRows());
            new RemoveRowsEdit(rows, indices);
            ReportRecorder.getInstance().refreshModel();
        }
    }
}
