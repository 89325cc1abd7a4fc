/*
 * Runs the object-spy dump off the event thread. It asks the agent for a UI dump and, if one comes
 * back, wraps it in a DumpSelector and starts a web dump worker that repaints the window when it
 * completes. With no dump, it reports an error and resets the controls. Otherwise, unless the
 * progress dialog was canceled, it attaches the selector to the screen panel and opens a
 * properties dialog beside the window. Both are registered as selector listeners, and a close
 * handler leaves spy mode.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.CompletionCallback;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.agent.appiphone.IosWebDumpWorker;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.utils.Reporter;

import imagestudio.DialogParent;
import imagestudio.ProgressDialog;

import java.awt.Point;

class  SpyProcessThread extends Thread {
    final ProgressDialog progressDialog;
    final SpyAction owner;

     SpyProcessThread(SpyAction owner, ProgressDialog progressDialog) {
		 super();
		this.owner=owner;
		this.progressDialog=progressDialog;
		
    }

	@Override
	public void run() {
		DumpSelector dumpSelector=null;
		try {
			// The result of dumpUi serves only as a null check; the dump itself is then fetched
			// through getDump.
			if (owner.owner.agent.dumpUi(DumpOptions
					.getDefaultInstance()) != null) {
				dumpSelector = new DumpSelector(owner.owner.agent.getDump());
				DialogParent dialogParent = new DialogParent(owner.owner);
				CompletionCallback completionCallback = new SpyCompletionCallback(this);
				new IosWebDumpWorker(dumpSelector,
						owner.owner.agent, completionCallback, dumpSelector.getRoot(), dialogParent
						).execute();

			} else {
				progressDialog.dispose();
				Reporter.reportError(
						"Please verify your application was build with the iOS automation framework", "Spy");
				owner.resetSpyControls();
				return;
			}
		} catch (RuntimeException ex) {
			owner.resetSpyControls();
			throw ex;
		} finally {
			progressDialog.dispose();
		}

		// Cancellation is checked after the dialog is closed; a canceled run clears the panel
		// model and leaves web view mode.
		if (progressDialog.isCanceled()) {
			owner.resetSpyControls();
			owner.owner.screenPanel.resetModel();
			owner.owner.screenPanel.setWebViewMode(false);
			return;

		}
		owner.owner.screenPanel.setDumpHandler(dumpSelector);
		owner.owner.screenPanel.setWebViewMode(true);
		owner.owner.screenPanel.repaint();

		owner.owner.propertiesDialog = new PropertiesDialog(owner.owner, dumpSelector, owner.owner.agent,
				owner.owner.screenPanel);
		// place the properties dialog left of the window, or right of it when there is no room
		Point p = owner.owner.getLocation();
		// Example: a window at x=100 and a dialog 300 wide give -200, so the dialog goes to 100
		// plus the window width instead.
		int x = p.x - owner.owner.propertiesDialog.getPreferredSize().width;
		if (x < 0) {
			x = p.x + owner.owner.getWidth();

		}
		int y = p.y;
		owner.owner.propertiesDialog.setLocation(x, y);
		// Both the dialog and the panel listen to the selector, so a selection made in either is
		// reflected in the other.
		dumpSelector.addListener("dailog", owner.owner.propertiesDialog);
		dumpSelector.addListener("panel", owner.owner.screenPanel);
		owner.owner.propertiesDialog.setVisible(true);
		// The close handler is added after the dialog is shown; closing it undoes spy mode.
		owner
				.owner.propertiesDialog.addWindowListener(new SpyWindowCloseHandler(this));

	
	}
}
