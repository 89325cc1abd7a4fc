/*
 * A text pane that bolds the bracket under the caret and its match each time the caret moves, and
 * can optionally give Ctrl/Meta undo and redo. Every caret update goes through
 * CaretBracketListener to highlightBrackets. That method captures the text and posts a
 * BracketHighlighter to the event dispatch thread. Bold is applied as a character attribute, so
 * the undo manager and replaceSelection both strip it back out of text edits.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.commons.lang3.SystemUtils;

public class BracketTextPane extends JTextPane {
	
	public BracketTextPane() {
		this(true);		
	}

	/**
	 * When useUndo is false, no undo manager or key bindings are installed.
	 */
	public BracketTextPane(boolean useUndo) {
		super();
		
		StyleContext sc = StyleContext.getDefaultStyleContext();
		
		// Both sets come from the shared default StyleContext. They are applied with
		// replace=false, so only the Bold attribute of the text is touched.
		boldStyle = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, true);
		plainStyle = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, false);
		
		addCaretListener(new CaretBracketListener(this));
		
		if (useUndo) {
			FilteredUndoManager undoManager = new FilteredUndoManager(this);
			
			// Bold toggling also fires document edits, and FilteredUndoManager drops them so they
			// don't show up as undo steps.
			getDocument().addUndoableEditListener(undoManager);
 
            UndoAction undoAction = new UndoAction(this, undoManager);
            RedoAction redoAction = new RedoAction(this, undoManager);
            
            // Register Undo (Z), Redo (Y) with Cmd / Ctrl keys

            if (SystemUtils.IS_OS_WINDOWS) {
    			// WHEN_FOCUSED bindings fire only while this pane has keyboard focus.
    			registerKeyboardAction(undoAction, KeyStroke.getKeyStroke("control Z"), JTextPane.WHEN_FOCUSED);
    			registerKeyboardAction(redoAction, KeyStroke.getKeyStroke("control Y"), JTextPane.WHEN_FOCUSED);
            } else {
            	// Other systems use the Meta key
            	
    			registerKeyboardAction(undoAction, KeyStroke.getKeyStroke("meta Z"), JTextPane.WHEN_FOCUSED);
    			registerKeyboardAction(redoAction, KeyStroke.getKeyStroke("meta Y"), JTextPane.WHEN_FOCUSED);
            }
		}
		
	} // !BracketTextPane
	
	public void highlightBrackets() {
		StyledDocument doc = getStyledDocument();
		
		String text = "";
		
		int length = doc.getLength();
		
		// An empty document returns before any attributes are reset.
		if (length == 0)
			return;
		
		try {
			text = doc.getText(0, length);
		} catch (BadLocationException e) {
			// If the text can't be read, highlighting is skipped for this caret move.
			return;
		}

		Thread brackets = new BracketHighlighter(this, doc, length, text);
		
		// invokeLater calls run() on the event dispatch thread, where the attribute changes are
		// made.
		SwingUtilities.invokeLater(brackets);
		
	} // !highlightBrackets
	
	// JTextComponent method to override
	
	@Override
	public void replaceSelection(String content) {
		// Bypass the "bold" value set by the highlighter
		
		getInputAttributes().removeAttribute(StyleConstants.Bold);
		
		// Input attributes follow the character at the caret, so typing next to a bolded bracket
		// would otherwise insert bold text.
		super.replaceSelection(content);
		
	} // !replaceSelection
	
	/**
	 * Each entry is {open, close}; BracketHighlighter checks them in this order.
	 */
	static final char[][] BRACKET_PAIRS = { {'[', ']'}, {'(', ')'}, {'{', '}'} };
	
	/**
	 * Set once in the constructor and read by BracketHighlighter.
	 */
	AttributeSet boldStyle;
	AttributeSet plainStyle;
	
} // !BracketTextPane
