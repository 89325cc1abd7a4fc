/*
 * Clears an application's data on the device, naming the app by the string given to the
 * constructor.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class ClearApplicationDataAction extends ApplicationAction {

	public ClearApplicationDataAction(Device device, String packageName) {
		super(device,packageName);
		type = DeviceActionType.ClearApplicationData;
	}

	@Override
	protected  boolean performAction() {
		try {
			// Only a null name fails early. A device exception is kept in exception, and the
			// action reports false.
			if (packageName == null)
				return false;
			resolveDevice().applicationClearData(packageName);
			return true;
		} catch (Exception e) {
			this.exception = e;
		}

		return false;
	}

	@Override
	public String describe() {
		return toString();
	}


}
