/*
 * Ends object spy mode when the properties dialog closes: the screen panel drops its dump
 * selector, leaves web view mode, repaints and resets its model, and the spy button is unselected.
 * It reaches the frame through the dump thread and its spy listener.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.image.locator.DumpSelector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PropertiesWindowListener extends WindowAdapter
{
	final ScreenDumpThread dumpThread;

	PropertiesWindowListener(ScreenDumpThread dumpThread)
	{
		this.dumpThread = dumpThread;
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		dumpThread.spyListener.frame.screenPanel.setDumpHandler((DumpSelector) null);
		dumpThread.spyListener.frame.screenPanel.setWebViewMode(false);
		dumpThread.spyListener.frame.screenPanel.repaint();
		dumpThread.spyListener.frame.screenPanel.resetModel();
		dumpThread.spyListener.frame.spyButton.setSelected(false);
	}
}
