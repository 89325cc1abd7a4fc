/*
 * Adapts a WindowsDevice to LocatorConverter; convert ignores the locator and the match flag and
 * returns the context unchanged.
 */
package com.torlelin.image;

import com.torlelin.image.locator.LocatorConverter;

class WindowsDeviceAgentBinding implements LocatorConverter {

	final WindowsDevice owner;

	WindowsDeviceAgentBinding(WindowsDevice device) {
		owner = device;
	}

	@Override
	public String convert(String locator, String context, boolean exactMatch) {
		return context;
	}

    
}
