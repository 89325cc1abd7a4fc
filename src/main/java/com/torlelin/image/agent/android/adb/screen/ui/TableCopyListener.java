/*
 * Binds Ctrl+C on a JTable so that the value in the second column of the selected row is copied to
 * the system clipboard as text. The binding is registered in the constructor under the "Copy"
 * command, and actionPerformed ignores any other command.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class TableCopyListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().compareTo("Copy")==0) { 

			int row=table.getSelectedRow();
			// -1 means no row is selected, so nothing is copied.
			if (row < 0) {
				return;
			}

			// Row and column are view indexes, so column 1 is the second column as currently
			// displayed.
			Object column1 = table.getValueAt(row, 1);

			// A null cell value is copied as the text "null".
			ss = new StringSelection(String.valueOf(column1));
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The selection is passed as both the contents and the clipboard owner.
			clipboard.setContents(ss, ss);
		}

	}
	
	public TableCopyListener(JTable table) { 
		this.table = table; 
		
		// CTRL_MASK binds the Control key on every platform, unlike BracketTextPane, which uses
		// Meta outside Windows.
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false);
		this.table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
		
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	private StringSelection ss;
	private Clipboard clipboard;
    private JTable table;
} //!TableCopyListener
