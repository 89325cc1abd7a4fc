package com.torlelin.image.report;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Turns closing the report dialog's window into a click on its Close button, so both paths run the
 * same handling.
 */
class CloseButtonWindowListener extends WindowAdapter {
	final ReportDialog owner;

	CloseButtonWindowListener(ReportDialog owner) {
		this.owner = owner;
	}

	public void windowClosed(WindowEvent e) {
		// Closing the report window ends a running recording through its tool bar toggle.
		if (owner.contentPanel.getToolBar().getRecordButton().isSelected()) {
			owner.contentPanel.getToolBar().getRecordButton().doClick();
		}
	}
}
