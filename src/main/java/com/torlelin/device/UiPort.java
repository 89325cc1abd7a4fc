/*
 * Lifecycle of a device UI port: display monitor hooks, access to the control window, opening, and
 * screen setup and release.
 */
package com.torlelin.device;

public interface UiPort {

	public void preDisplayMonitors();

	public void postDisplayMonitors();
	
	public ControlWindow getUiFrame();
	
	public void setUiFrame (ControlWindow frame);
	
	public boolean startOpening();
	
	public void initScreen();
	
	public void releaseScreen();
}
