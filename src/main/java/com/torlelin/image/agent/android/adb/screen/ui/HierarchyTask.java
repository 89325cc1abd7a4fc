/*
 * Runs on the frame's executor after the object spy toggle is switched on. It dumps the device's
 * web views into a DumpSelector and always disposes the progress dialog afterwards. On
 * cancellation it restores the controls and resets the view model. Otherwise it puts screenView
 * into web view mode, opens a PropertiesDialog beside the frame and registers the dialog and view
 * as selector listeners. When that dialog closes, PropertiesDialogCloseListener undoes the setup.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.WebViewDumper;
import com.torlelin.image.locator.DumpSelector;

import imagestudio.FrameUpdater;
import imagestudio.ProgressDialog;

import java.awt.Point;

class HierarchyTask implements Runnable {
	@Override
	public void run() {
		FrameUpdater aUpdater = new FrameUpdater(owner.frame);
		DumpSelector selector = new DumpSelector(null);

		try {
			// HierarchyTaskCallback repaints the frame when the dump reports completion.
			WebViewDumper.dumpWebViews(owner.frame.device, selector, aUpdater, new HierarchyTaskCallback(this));
		} catch (RuntimeException e) {
			// On error only, restore the controls here (prior to showing PropertiesDialog)
			
			owner.restoreControls();
			
			// The exception is rethrown after the controls are re-enabled, and the finally block
			// still disposes the progress dialog.
			throw e;
		} finally {
			progressDialog.dispose();
		}
		
		// Cancellation is only checked once the dump call has returned.
		if (progressDialog.isCancelled()) {
			// User cancelled dump
			
			owner.restoreControls();
			
			owner.frame.screenView.resetModel();
			
			return;
		}
		
		owner.frame.screenView.setDumpHandler(selector);
		
		owner.frame.screenView.setWebViewMode(true);
		owner.frame.screenView.repaint();
		
		owner.frame.propertiesDialog = new PropertiesDialog(owner.frame, selector, owner.frame.device, owner.frame.screenView);
		
		Point loc = owner.frame.getLocation();
		
		// The dialog goes to the left of the frame. Example: with the frame at x=100 and the
		// dialog 300 wide, x would be -200, so it goes to the right edge of the frame instead.
		int x = loc.x - owner.frame.propertiesDialog.getPreferredSize().width;
		
		if (x < 0)
			x = loc.x + owner.frame.getWidth();

		int y = loc.y;
		
		owner.frame.propertiesDialog.setLocation(x, y);
		
		if (selector != null) {
			selector.addListener("dialog", owner.frame.propertiesDialog);
			selector.addListener("panel", owner.frame.screenView);
		}
		
		owner.frame.propertiesDialog.setVisible(true);

		// Closing the dialog restores the controls and clears web view mode.
		owner.frame.propertiesDialog.addWindowListener(new PropertiesDialogCloseListener(this));
	} // !run
	
	HierarchyTask(HierarchyToggleListener owner, ProgressDialog dProgress) {
		this.owner = owner;
		this.progressDialog = dProgress; 
		
	} // !HierarchyTask
	
	final HierarchyToggleListener owner;
	final ProgressDialog progressDialog;
}
