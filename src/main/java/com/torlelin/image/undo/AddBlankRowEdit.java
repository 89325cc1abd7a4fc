/*
 * Undoable edit that inserts a blank row at a fixed index of the report's step table on redo and
 * removes that single row on undo.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ReportRecorder;
import com.torlelin.image.report.StepTableModel;

public class AddBlankRowEdit extends BaseEdit
{

    private final int index;

    public AddBlankRowEdit(int index)
    {
        this.index = index;
    }

    @Override
    public void redo()
    {
        super.redo();
        // The model is fetched through the report view on each call, and the cast requires the
        // table's model to be a StepTableModel.
        StepTableModel model = (StepTableModel) ReportRecorder.getInstance().getView().getContentPanel().getTable().getModel();
        model.insertNewRow(index, false);
    }

    @Override
    public void undo()
    {
        super.undo();
        StepTableModel model = (StepTableModel) ReportRecorder.getInstance().getView().getContentPanel().getTable().getModel();
        model.removeRows(index, index);
    }

    @Override
    public String getPresentationName()
    {
        return "Add blank row at " + index;
    }

}
