/*
 * Undoable edit that removes a set of step rows and keeps the removed steps and their indices, so
 * undo can put them back.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ReportRecorder;
import com.torlelin.image.report.StepTableModel;
import com.torlelin.image.report.TestStep;

import java.util.ArrayList;

public class RemoveRowsEdit extends BaseEdit
{

    private final ArrayList<TestStep> rows;
    private final int[] rowIndices;

    public RemoveRowsEdit(ArrayList<TestStep> rows, int[] rowIndices)
    {
        this.rows = rows;
        this.rowIndices = rowIndices;
    }

    @Override
    public void redo()
    {
        super.redo();
        StepTableModel model = ReportRecorder.getInstance().getModel();
        // With ascending indices, removing from the last one down keeps earlier indices valid. For
        // indices 2 and 5, row 5 goes first and row 2 is still at 2.
        for (int i = rowIndices.length - 1; i > -1; i--)
        {
            model.removeRows(rowIndices[i], rowIndices[i]);
        }
    }

    @Override
    public void undo()
    {
        super.undo();
        StepTableModel model = ReportRecorder.getInstance().getModel();
        // Reinserts in ascending order, pairing rows.get(i) with rowIndices[i], so each lower row
        // is restored before the higher indices are used.
        for (int i = 0; i < rowIndices.length; i++)
        {
            model.insertRow(rows.get(i), rowIndices[i]);
        }
    }

    @Override
    public String getPresentationName()
    {
        return "Remove " + rows.size() + " rows";
    }

}
