/*
 * Opens a URL on a device by invoking it with a platform prefix chosen once at construction,
 * uninstrumented and without relaunch.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.utils.Reporter;

public class LaunchUrlAction extends DeviceActionBase{
	private String url;
	private String urlPrefix;
	
	public LaunchUrlAction(Device resolveDevice, String startupUrl) {
		super(resolveDevice);
		url = startupUrl;
		this.setType(DeviceActionType.LaunchURL);
		urlPrefix = resolveUrlPrefix(resolveDevice);
	}

	@Override
	protected boolean performAction() {
		try{
			// For a url of "page" on Android the invoked target is "chrome:page"; on iOS types it
			// is "safari:page".
			getDevice().invoke(urlPrefix+ url, ArgumentMap.create().put("instrumented", false).put("relaunch", false));
			return true;
		}
		catch(Exception e){
			_log.warn("Failed to launch " + url + " to the device.", e);
			Reporter.getDelegate().reportError("Failed to launch " + url, "URL launch");
		}
		return false;
	}
	
	private String resolveUrlPrefix(Device resolveDevice) {
		switch (resolveDevice.getDeviceInfo().getDeviceType()) {
		case ANDROID:
			return "chrome:";
		case IOS :
		case IOS_APP:
			return "safari:";
		// Other device types get no prefix.
		default:
			return "";
		}
	}

	@Override
	public String describe() {
		return "Launch URL:  " + url;
	}

	/**
	 * Fixed duration of 5500, replacing the base class's zero.
	 */
	@Override
	public int getDuration() {
		return 5500;
	}
	
}
