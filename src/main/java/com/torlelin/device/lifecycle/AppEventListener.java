/*
 * Callback pair that AppEventDispatcher calls when an app opens or closes.
 */
package com.torlelin.device.lifecycle;

public interface AppEventListener {

	public void onAppOpened(AppEvent event);
	public void onAppClosed(AppEvent event);
	
}
