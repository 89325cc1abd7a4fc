/*
 * Fills the dump selector with the contents of the device's browser field. It finds the field by
 * class name with a 5000 ms limit, builds a web dump while a WebProgressDialog shows progress,
 * refreshes the selector with it and the screen bounds, and repaints the frame.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.locator.DumpSelector;

import imagestudio.ProgressDialog;
import imagestudio.WebProgressDialog;

import org.openqa.selenium.WebElement;

class WebDumpThread extends Thread
{
	final DumpSelector dump;
	final ScreenDumpThread dumpThread;

	WebDumpThread(ScreenDumpThread dumpThread, DumpSelector dump)
	{
		this.dumpThread = dumpThread;
		this.dump = dump;
	}
	@Override
	public void run()
	{
		HybridWebElement.initScripts();
		// This lookup runs before the try, so a failure here ends the thread before the dialog
		// exists.
		WebElement webBrowser = dumpThread.spyListener.frame.session.findElementInArea("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000L,
				null, false, null);

		WebProgressDialog pb = new WebProgressDialog(dumpThread.spyListener.frame);

		try {

			WebDumpLoader webDump = HybridWebElement.createWebDump(dumpThread.spyListener.frame.session, webBrowser, pb);
			dump.refresh(webDump, dumpThread.spyListener.frame.session.getScreenBounds());
			
			dumpThread.spyListener.frame.repaint();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			((ProgressDialog) pb).dispose();
		}
	}
}
