/*
 * Bolds the bracket just before the caret and its matching partner, after first clearing bold from
 * the whole document. It is run through SwingUtilities.invokeLater by
 * BracketTextPane.highlightBrackets. It works on the text and length captured when it was posted,
 * not on the live document. Nesting is tracked with a depth counter for the same bracket kind
 * only.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.StyledDocument;

class BracketHighlighter extends Thread {
	@Override
	public void run() {
		document.setCharacterAttributes(0, length, editor.plainStyle, false);
		
		// With a selection, only the reset to plain above applies and no bracket is bolded.
		if (editor.getCaret().getDot() != editor.getCaret().getMark())
			return;
		
		// The character left of the caret is examined, e.g. a caret at 5 looks at index 4; a caret
		// at 0 looks at index 0.
		int index = (editor.getCaret().getDot() == 0) ? editor.getCaret().getDot() : editor.getCaret().getDot() - 1;

		// Guards charAt, since the document may have shrunk since the snapshot was taken.
		if (text.length() <= index)
			return;
		
		SearchLoop : for (char[] pair : BracketTextPane.BRACKET_PAIRS) {
			if (text.charAt(index) == pair[0]) {
				int depth = 0;
	
				document.setCharacterAttributes(index, 1, editor.boldStyle, false);
				
				// Example: for "(())" with index 0, the loop sees '(' at 1 (depth 1), ')' at 2
				// (depth 0), then ')' at 3 with depth 0, which is bolded.
				for (int i = index + 1; i < length; i++) {
					if (text.charAt(i) == pair[0]) {
						++depth;
					} else if (text.charAt(i) == pair[1]) {
						if (depth == 0) {
							document.setCharacterAttributes(i, 1, editor.boldStyle, false);
							break SearchLoop;
						} else {
							--depth;
						}
					}
				}

				// No partner was found; the lone bracket stays bold and the remaining pairs are
				// not tried.
				break;
				
			} else if (text.charAt(index) == pair[1]) {
				int depth = 0;
	
				document.setCharacterAttributes(index, 1, editor.boldStyle, false);
				
				for (int i = index - 1; i > -1; i--) {
					if (text.charAt(i) == pair[1]) {
						++depth;
					} else if (text.charAt(i) == pair[0]) {
						if (depth == 0) {
							document.setCharacterAttributes(i, 1, editor.boldStyle, false);
							break SearchLoop;
						} else {
							--depth;
						}
					}
				}

				break;
			}
		}
		
	} // !run
	
	BracketHighlighter(BracketTextPane editor, StyledDocument doc, int len, String txt) { 
		super();
		
		this.editor = editor;
		this.document = doc;
		this.length = len;
		this.text = txt;
		
	} // !BracketHighlighter
		
	final BracketTextPane editor;
	final StyledDocument document;
	final int length;
	final String text;
}
