/*
 * Defines one shared action, bound to Ctrl+A, that inserts a blank step row at the lead selected
 * row of the report table. It then creates an AddBlankRowEdit for the same index.
 */
package com.torlelin.image.report;

import com.torlelin.image.undo.AddBlankRowEdit;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class AddRowAboveAction extends ActionRecorder {
	/**
	 * Built eagerly when the class loads; callers reach it through getInstance.
	 */
	private static AddRowAboveAction instance = new AddRowAboveAction();
	public static AddRowAboveAction getInstance(){
		return instance;
	}

	AddRowAboveAction() {
		// initialize action
		super("Add row above", "AddRowAction");
		putValue(Action.SHORT_DESCRIPTION, "Add row above");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		setEnabled(true);
	}

	public void performAction(ActionEvent e) {
		// get selected row
		StepTable am = ReportRecorder.getInstance().getView().getContentPanel().getTable();
		int selectedIndex = am.getSelectionModel().getLeadSelectionIndex();
		// The lead selection index is negative when nothing is selected, so no row is inserted and
		// no edit is created.
		if (selectedIndex < 0) {
			return;
		}
		am.getTableModel().insertNewRow(selectedIndex, false);
		// The edit is built after the model has changed and gets the same index the row was
		// inserted at.
		new AddBlankRowEdit(selectedIndex);

	}
}
