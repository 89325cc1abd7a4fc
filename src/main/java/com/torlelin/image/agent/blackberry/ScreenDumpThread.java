/*
 * Runs on its own thread to fetch the screen's element dump, start a WebDumpThread for web
 * content, and then show a PropertiesDialog linked to the screen panel through one DumpSelector.
 * The progress dialog is disposed whatever happens.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.locator.DumpSelector;

import imagestudio.TaskProgressDialog;

import java.awt.Point;

class ScreenDumpThread extends Thread
{
	final TaskProgressDialog progressDialog;
	final SpyButtonListener spyListener;

	ScreenDumpThread(SpyButtonListener spyListener, TaskProgressDialog progressDialog)
	{
		this.spyListener = spyListener;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run()
	{
		DumpSelector dumpSelector;
		try {
			DumpNode dump = spyListener.frame.session.getDump();
			dumpSelector = new DumpSelector(dump);
		
			WebDumpThread t = new WebDumpThread(this, dumpSelector);
			
			t.start();

		} catch (RuntimeException e) {
			spyListener.frame.spyButton.setSelected(false);
			throw e;
		} finally {
			progressDialog.dispose();
		}
		// Cancel is checked only after the dump has been taken and the web thread started.
		if (progressDialog.isCancelled()) {
			spyListener.frame.spyButton.setSelected(false);
			spyListener.frame.screenPanel.resetModel();
			return;
		}
		spyListener.frame.screenPanel.setDumpHandler(dumpSelector);
		spyListener.frame.screenPanel.setWebViewMode(true);
		spyListener.frame.screenPanel.repaint();

		spyListener.frame.propertiesDialog = new PropertiesDialog(
				spyListener.frame,
				dumpSelector,
				spyListener.frame.session,
				spyListener.frame.screenPanel);
		
		// Places the dialog left of the frame, or right of it if it would pass the left edge: a
		// frame at x=100 with a 300-wide dialog gives -200, so x becomes 100 plus the frame width.
		Point p = spyListener.frame.getLocation();
		int x = p.x - spyListener.frame.propertiesDialog.getPreferredSize().width;
		if (x < 0) {
			x = p.x + spyListener.frame.getWidth();
		}
		int y = p.y;
		spyListener.frame.propertiesDialog.setLocation(x, y);
		
		// The dialog and the panel both listen on the selector, so a selection made in one shows
		// in the other.
		dumpSelector.addListener("dailog", spyListener.frame.propertiesDialog);
		dumpSelector.addListener("panel", spyListener.frame.screenPanel);
		
		spyListener.frame.propertiesDialog.setVisible(true);
		spyListener.frame.propertiesDialog.addWindowListener(new PropertiesWindowListener(this));
	}
}
