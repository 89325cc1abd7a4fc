/*
 * Callback that receives a device, a DeviceSetting key and the value for that key.
 */
package com.torlelin.device;

public interface ActionHandler {
	public void handle (Device device, DeviceSetting key, Object value); 
}
