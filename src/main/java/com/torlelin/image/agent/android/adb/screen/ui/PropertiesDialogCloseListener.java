/*
 * Reverses HierarchyTask's setup when the properties dialog closes. It detaches the selector from
 * screenView, leaves web view mode, repaints and resets the model. It then re-enables the frame
 * controls, which happens even when screenView is null.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.locator.DumpSelector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PropertiesDialogCloseListener extends WindowAdapter {
	@Override
	public void windowClosed(WindowEvent e) {
		if (task.owner.frame.screenView != null) {
			task.owner.frame.screenView.setDumpHandler((DumpSelector) null);
			
			task.owner.frame.screenView.setWebViewMode(false);
			task.owner.frame.screenView.repaint();
			task.owner.frame.screenView.resetModel();
		}

		task.owner.restoreControls();
	}
	
	PropertiesDialogCloseListener(HierarchyTask task) { this.task = task; }
	
	final HierarchyTask task;
}
