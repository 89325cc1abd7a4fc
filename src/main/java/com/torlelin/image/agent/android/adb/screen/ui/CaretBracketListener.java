/*
 * Forwards every caret movement to the editor's highlightBrackets, so the bracket bolding always
 * follows the caret position.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretBracketListener implements CaretListener {
	@Override
	public void caretUpdate(CaretEvent e) {
		editor.highlightBrackets();
	} // !caretUpdate
	
	CaretBracketListener(BracketTextPane editor) { this.editor = editor; }
	
	final BracketTextPane editor;
}
