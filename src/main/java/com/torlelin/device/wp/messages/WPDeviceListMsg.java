/*
 * Message extending WPGeneralMsg that carries an array of device entries, null until set.
 */
package com.torlelin.device.wp.messages;

public class WPDeviceListMsg extends WPGeneralMsg {
	WPDeviceMsg[] devices=null;

	public WPDeviceMsg[] getDevices() {
		return devices;
	}

	public void setDevices(WPDeviceMsg[] devices) {
		this.devices = devices;
	}	
}
