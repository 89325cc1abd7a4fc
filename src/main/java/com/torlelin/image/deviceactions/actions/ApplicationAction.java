/*
 * Base for actions aimed at an installed application. The app is given either as a ready
 * AppPackage or as a plain name, which the constructor files under the AppPackage field that
 * matches the device type. Subclasses store any exception they catch in exception, which callers
 * read through getException.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.image.agent.appium.CapabilityManager;
import com.torlelin.imagestudio.app.AppPackage;

public abstract class ApplicationAction extends DeviceActionBase {
	AppPackage appInfo = null;
	String packageName = null;
	
	protected Exception exception = null;
	protected boolean succeeded;

	ApplicationAction(Device device, AppPackage appInfo) {
		super(device);
		this.appInfo = appInfo;
	}
	
	/**
	 * packageName keeps the raw name for every device type. It stays null when the AppPackage
	 * constructor is used, and toString and ClearApplicationDataAction both check for that.
	 */
	ApplicationAction(Device device, String packageName) {
		super(device);
		this.packageName = packageName;
		this.appInfo = new AppPackage();
		
		if (device.getDeviceType() == DeviceType.ANDROID) {
			this.appInfo.setPackageName(packageName);
		} else if (device.getDeviceType() == DeviceType.IOS_APP) {
			this.appInfo.setBundleIdentifier(packageName);
		} else {
			this.appInfo.setIdentifier(packageName);
		}
		
		this.appInfo.setDeviceType(device.getDeviceType());
	}

	public Exception getException() {
		return exception;
	}
	
	public boolean isSucceeded() {
		return succeeded;
	}
	
	public String toString() {
		if (this.packageName != null)
			return this.packageName;
		return this.appInfo.toString();
	}
	
	
	public boolean isInstrumented()
	{
		// Outside tmOnlyMode every app counts as instrumented. In that mode the INSTRUMENT
		// capability must be present and true, and a missing capability yields false.
		if (StudioConfig.tmOnlyMode)
			return  CapabilityManager.MANAGER.getCapability(this.appInfo, CapabilityKey.INSTRUMENT) != null && (Boolean) CapabilityManager.MANAGER.getCapability(this.appInfo, CapabilityKey.INSTRUMENT);
		return  true;
	}
	
	
	

}
