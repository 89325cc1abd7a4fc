/*
 * Launches an app package on the resolved device, picking the target string and the
 * instrumentation and relaunch flags by platform. iOS-family and WP8 devices are launched
 * directly; on other devices a non-browser package that is not installed is installed first
 * through InstallApplicationAction. Errors, including the blacklist check, are reported to the
 * user rather than thrown, and performAction returns false in every path.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.InternalException;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;

public class UninstallApplicationAction2 extends ApplicationAction {

	public UninstallApplicationAction2(Device dev, AppPackage appInfo) {
		super(dev, appInfo);
		this.type = DeviceActionType.UninstallApplication;
	}
	
	@Override
	public boolean performAction() {
		final Device resolveDevice = resolveDevice();
		try {
			if (appInfo != null && resolveDevice != null) {
				if (appInfo.isBlacklisted()) {
					throw new InternalException(null, Resources.getString("application.blacklist.message"),
						InternalException.OPERATION_FAILURE);
				}
				// iOS-family devices launch instrumented without relaunch, using the target from
				// getLaunchTarget.
				if(DeviceUtils.isIosFamily(resolveDevice.getDeviceType())) {
					launchApp(getLaunchTarget(resolveDevice), true, false);
					return false;
				}
				// WP8 launches the package's string form with both flags set.
				if(resolveDevice.getDeviceType().equals(DeviceType.WP8)){
					launchApp(appInfo.toString(), true, true);
					return false;					
				}			
				// Watches never launch instrumented; relaunch is passed only to the
				// installed-package check, while the launch itself uses false.
				boolean instrumented = isInstrumented() && !resolveDevice.getDeviceCategory().equals(DeviceCategory.WATCH);
				boolean relaunch = instrumented && !appInfo.isInstrumentationDisabled();
				if(!AppUtils.isBrowserApp(appInfo) && !((BaseDevice2)resolveDevice).isPackageInstalled(appInfo.getPackageName(), relaunch)){
					new InstallApplicationAction(resolveDevice, appInfo).performAction();
				}
				
				launchApp(getLaunchTarget(resolveDevice), instrumented, false);				
			}
		} catch (Exception e) {
			Reporter.getDelegate().reportError(e.getMessage(), Resources.getString("application.Launch.ErrorDialog.title"));
		}
		return false;
	}
	

	/**
	 * Browser apps use the app's description, real iOS devices (not emulators) use "task:" plus
	 * the bundle id, and all others use the package's string form.
	 */
	private String getLaunchTarget(Device resolveDevice) {
		if(AppUtils.isBrowserApp(appInfo)){
			return AppUtils.describeApp(appInfo);
		}else if(DeviceUtils.isIosFamily(resolveDevice.getDeviceType()) && !resolveDevice.isEmulator()){
				return ("task:"+appInfo.getBundleId());
		}
		return appInfo.toString();
	}

	private void launchApp(String filePath, boolean instrument, boolean relaunch) {
		Device device = resolveDevice();
		device.invoke(filePath, ArgumentMap.create().put("instrumented", instrument).put("relaunch", relaunch));
	}
	
	@Override
	public String describe() {
		return this.toString();
	}
}
