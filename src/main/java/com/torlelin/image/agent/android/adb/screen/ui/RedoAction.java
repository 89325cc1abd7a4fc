/*
 * Redoes the last edit held by the shared undo manager and beeps when there is nothing to redo.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

public class RedoAction extends AbstractAction {
	@Override
	public void actionPerformed(ActionEvent e) {
		// Redo the last action

        try {
            // UndoManager throws CannotRedoException when no edit can be redone, for example when
            // the redo history is empty or an undo has just been replaced by a new edit.
            undoManager.redo();
        } catch (CannotRedoException ex) {
            Toolkit.getDefaultToolkit().beep();
        }
        
	} // !actionPerformed
	
    public RedoAction(BracketTextPane editor, UndoManager undoManager) {
        super();
        
        this.editor = editor;
        this.undoManager = undoManager;
        
    } // !RedoAction

    private UndoManager undoManager;
    
    /**
     * Kept from the constructor; actionPerformed works only through undoManager.
     */
    final BracketTextPane editor;
}
