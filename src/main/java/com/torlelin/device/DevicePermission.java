/*
 * Device capabilities queried through Device.supportsFeature: location and alert handling.
 */
package com.torlelin.device;

public enum DevicePermission {
	
	LOCATION,
	ALERT_HANDLING;

}
