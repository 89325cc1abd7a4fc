package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.imagestudio.app.AppPackage;

public class UninstallApplicationAction extends ApplicationAction {

	public UninstallApplicationAction(Device device, String packageName) {
		super(device,packageName);
		type = DeviceActionType.UninstallApplication;
	}

	public UninstallApplicationAction(Device device, AppPackage appInfo) {
		super(device,appInfo);
		type = DeviceActionType.UninstallApplication;
	}
	
	
	
	/**
	 * Returns false without throwing when no app info or device is available; other failures are
	 * kept in exception.
	 */
	@Override
	public boolean performAction() {
		Device dev = resolveDevice();
		try {
			if (appInfo == null || dev == null)
				return false;
			_log.info("Start uninstalling " + this.appInfo.getName() + " on device " + dev.getDeviceInfo().getName());
			
			// isEnabledFor is the device's uninstall; its result is what gets returned as success. The app
			// is named as the constructor stored it: package name, else bundle identifier, else identifier.
			return dev.isEnabledFor(appInfo.getPackageName() != null ? appInfo.getPackageName()
					: appInfo.getBundleIdentifier() != null ? appInfo.getBundleIdentifier() : appInfo.getIdentifier(), true);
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
