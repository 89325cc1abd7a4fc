package com.torlelin.image.undo;

import com.torlelin.image.report.ReportRecorder;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * An undoable edit of the report's step table; a new edit adds itself to the report recorder's undo manager.
 */
public abstract class BaseEdit extends AbstractUndoableEdit {

	protected BaseEdit() {
		// Building an edit records it, so build one only when it should be undoable.
		ReportRecorder.getInstance().getUndoManager().addEdit(this);
	}
}
