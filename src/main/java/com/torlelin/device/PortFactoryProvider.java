/*
 * Chooses the UiPortFactory that builds a given device's UI port.
 */
package com.torlelin.device;

public interface PortFactoryProvider {
	
	UiPortFactory getFactory(Device device);
}
