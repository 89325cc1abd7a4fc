/*
 * Opens the device's recent-apps view and always reports true. getDuration gives a fixed 2800 and
 * describe a fixed label.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class RecentAppsAction extends DeviceActionBase {

	Device device;

	public RecentAppsAction(Device device) {

		super(device);
		this.device  = device;
		type = DeviceActionType.RecentApps;
	}

	@Override
	protected  boolean performAction() {
		device.openRecentApps();
		return true;
	}

	@Override
	public String describe() {
		return "Recent Apps";
	}

	@Override
	public int getDuration() {
		return 2800;
	}



	
}
