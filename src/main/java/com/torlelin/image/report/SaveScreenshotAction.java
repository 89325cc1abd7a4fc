/*
 * Defines one shared action, bound to Ctrl+D, that saves the file of the current capture through a
 * png SaveFileAction. The capture is held in a static field set by setCurrentCapture.
 */
package com.torlelin.image.report;

import imagestudio.actions.ActionRecorder;
import imagestudio.actions.SaveFileAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class SaveScreenshotAction extends ActionRecorder {
	/**
	 * Static, so one capture is shared by the whole class and set through any instance.
	 */
	private static CaptureSelection currentCapture = null;
	private static SaveScreenshotAction instance = new SaveScreenshotAction();
	public static SaveScreenshotAction getInstance(){
		return instance;
	}

	SaveScreenshotAction() {
		// initialize action
		super("Save Screenshot", "SaveCaptureAction");
		putValue(Action.SHORT_DESCRIPTION, "Save Screenshot");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_D, ActionEvent.CTRL_MASK));
	}

	public void performAction(ActionEvent e) {
		// get selected row
		int[] selectedIndex = ReportRecorder.getInstance().getView().getContentPanel().getTable().getSelectedRows();
		// Nothing is saved with no selection or when the last selected index is the model's final
		// row. For example, with 5 rows, a selection ending at index 4 returns.
		if (selectedIndex.length==0||selectedIndex[selectedIndex.length-1] == ReportRecorder.getInstance().getModel().getRowCount() - 1) {
			return;
		}
		File file = currentCapture.getFile();
		SaveFileAction fs = new SaveFileAction("Capture Screen", null, "png", file);
		try {
			// Errors from the save are logged at debug level and go no further.
			fs.performAction(null);

		} catch (Exception oe) {
			_log.debug(oe.getMessage());
		}
	}

	/**
	 * @param currentCapture
	 *            the currentCapture to set
	 */
	public void setCurrentCapture(CaptureSelection currentCapture) {
		SaveScreenshotAction.currentCapture = currentCapture;
	}
}
