/*
 * Defines one shared action, bound to the Delete key, that removes the selected report rows. It
 * collects the removed steps and creates a RemoveRowsEdit from them and the original selection
 * indices.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Deletes selected report rows.
 *
 */
public class DeleteRowsAction extends ActionRecorder {

	private static DeleteRowsAction instance = new DeleteRowsAction();
	public static DeleteRowsAction getInstance(){
		return instance;
	}

	DeleteRowsAction() {
		// initialize action
		super("Delete rows", "DeleteRowsAction");
		putValue(Action.SHORT_DESCRIPTION, "Delete rows");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_DELETE));
		putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	public void performAction(ActionEvent e) {
		// get selected row
		StepTable am = ReportRecorder.getInstance().getView().getContentPanel().getTable();
		int[] selectedRows;
		selectedRows = am.getSelectedRows();		
		// With an empty selection nothing is removed and no edit is created.
		if (selectedRows.length == 0) {
			return;
		}
		// remove selected row
		ArrayList<TestStep> r = new ArrayList<>();
		// Removing from the last selected index backwards keeps the lower indices pointing at the
		// same steps. For example, selection {1,3} removes 3 and then 1.
		for(int i = selectedRows.length - 1; i > -1; i--){
		// Inserting at the front keeps r in selection order: step 1, then step 3.
		r.add(0,am.getTableModel().getRows().get(selectedRows[i]));
		am.getTableModel().removeRows(selectedRows[i], selectedRows[i]);
		}
		// Gets the steps and the unchanged selection array, both in the same order.
		new RemoveRowsEdit(r, selectedRows);

	}
}
