/*
 * Checked exception with a fixed message for failing to reach an app on the device.
 */
package com.torlelin.device;

public class PortNotFoundOnDeviceException extends Exception{
	public PortNotFoundOnDeviceException(){
		super("Could not connect to an application on the device");
	}
}
