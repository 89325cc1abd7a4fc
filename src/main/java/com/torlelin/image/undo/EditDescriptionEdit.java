/*
 * Undoable edit that switches a step's description between an old and a new text at a fixed row
 * index. The row is looked up in the step table model on each redo or undo.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ReportRecorder;
import com.torlelin.image.report.StepTableModel;
import com.torlelin.image.report.TestStep;

public class EditDescriptionEdit extends BaseEdit
{

    private final String oldDescription;
    private final String newDescription;
    private final int rowIndex;

    public EditDescriptionEdit(String oldDescription, String newDescription, int rowIndex)
    {
        // Nulls become empty strings, so redo and undo always set text and the presentation name
        // never shows null.
        this.oldDescription = (oldDescription == null) ? "" : oldDescription;
        this.newDescription = (newDescription == null) ? "" : newDescription;
        this.rowIndex = rowIndex;
    }

    @Override
    public void redo()
    {
        super.redo();
        StepTableModel model = (StepTableModel) ReportRecorder.getInstance().getView().getContentPanel().getTable().getModel();
        TestStep testStep = model.getRows().get(rowIndex);
        // The row is looked up by index when the edit runs, so it changes whichever step occupies
        // that index at that time.
        testStep.updateDescription(newDescription, true);
    }

    @Override
    public void undo()
    {
        super.undo();
        StepTableModel model = (StepTableModel) ReportRecorder.getInstance().getView().getContentPanel().getTable().getModel();
        TestStep testStep = model.getRows().get(rowIndex);
        testStep.updateDescription(oldDescription, true);
    }

    @Override
    public String getPresentationName()
    {
        return "Edit description to " + newDescription + " at " + rowIndex;
    }

}
