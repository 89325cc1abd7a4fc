/*
 * An undo manager that ignores attribute-only document changes, so undo and redo step through text
 * insertions and removals only.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.undo.UndoManager;

class FilteredUndoManager extends UndoManager {
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		// Ignore attribute changes (e.g. bold)
		
		if (e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent) {
			AbstractDocument.DefaultDocumentEvent event = (AbstractDocument.DefaultDocumentEvent) e.getEdit();
			
			// CHANGE events carry attribute edits, such as the bold toggling done by
			// BracketHighlighter. INSERT and REMOVE events, and any edit that is not a
			// DefaultDocumentEvent, reach addEdit.
			if (event.getType() == DocumentEvent.EventType.CHANGE)
				return;
		}
		
		addEdit(e.getEdit());
	} // !undoableEditHappened
	
	FilteredUndoManager(BracketTextPane editor) {
		super();
		
		this.editor = editor;
		
	} // !FilteredUndoManager

	final BracketTextPane editor;
}
