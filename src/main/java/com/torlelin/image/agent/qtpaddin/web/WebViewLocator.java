/*
 * Describes a web view by a controller locator string and its rectangle on the device.
 */
package com.torlelin.image.agent.qtpaddin.web;

import java.awt.Rectangle;

public interface WebViewLocator {

	public String controllerLocator();
	
	public Rectangle getDeviceLocation();

}
