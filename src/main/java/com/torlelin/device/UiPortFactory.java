/*
 * Builds a UiPort for a device and names the class of port it builds.
 */
package com.torlelin.device;

public interface UiPortFactory {
	
	public Class<? extends UiPort> getPortClass();
	
	public UiPort createPort(Device device);
}
