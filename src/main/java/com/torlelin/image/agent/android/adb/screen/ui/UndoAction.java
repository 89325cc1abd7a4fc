package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Undoes the last edit held by the shared undo manager and beeps when there is nothing to undo.
 */
public class UndoAction extends AbstractAction {
	@Override
	public void actionPerformed(ActionEvent e) {
		// Undo the last action

        try {
            // UndoManager throws CannotUndoException when no edit can be undone, for example when
            // the undo history is empty or has already been fully undone.
            undoManager.undo();
        } catch (CannotUndoException ex) {
            Toolkit.getDefaultToolkit().beep();
        }
        
	} // !actionPerformed
	
    public UndoAction(BracketTextPane editor, UndoManager undoManager) {
        super();
        
        this.editor = editor;
        this.undoManager = undoManager;
        
    } // !UndoAction

    private UndoManager undoManager;
    
    /**
     * Kept from the constructor; actionPerformed works only through undoManager.
     */
    final BracketTextPane editor;
}
