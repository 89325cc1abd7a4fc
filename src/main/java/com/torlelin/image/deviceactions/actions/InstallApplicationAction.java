/*
 * Installs an app package on the resolved device by passing a target string and an instrumentation
 * flag to the device's lookup calls, after refusing blacklisted packages. Start and success are
 * logged around the device calls, and performAction returns false when the package or the device
 * is missing.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.utils.Resources;

public class InstallApplicationAction extends ApplicationAction {

	public InstallApplicationAction(Device dev, AppPackage appInfo) {
		super(dev, appInfo);
		type = DeviceActionType.InstallApplication;

	}

	@Override
	public boolean performAction() {
		Device resolveDevice = resolveDevice();
		if(appInfo != null && resolveDevice != null){
			_log.info("Start installing " + appInfo.getName() + " application, version " + appInfo.getVersion() + " on device"
					+ resolveDevice.getDeviceInfo().getName());
			// A blacklisted package aborts with an InternalException before any device call, so no
			// success is logged.
			if (appInfo.isBlacklisted()) {
				_log.warn("Failed to install " + appInfo.getName() + " application, version " + appInfo.getVersion()
						+ " The app is blacklisted");
				throw new InternalException(null, Resources.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
			}
			String installedApp = appInfo.toString();
			// On Android, when neither the package nor this action needs instrumentation, the
			// local file's absolute path replaces the package's string form as the target.
			if (!appInfo.requiresInstrumentation() && !isInstrumented() && DeviceType.ANDROID.equals(resolveDevice.getDeviceType())) {
				installedApp = appInfo.getLocalFile().getAbsolutePath();
			}
			boolean instrument = false;
			if (appInfo.requiresInstrumentation()){
				instrument = true;
			}
			// An id other than -1 is passed along to the device; -1 selects the call that takes no
			// id.
			if (appInfo.getId() != -1) {
				resolveDevice.findByNameWithTimeout(installedApp, instrument, appInfo.getId());
			} else {
				resolveDevice.findByName(installedApp, instrument);
			}
			_log.info("Successfully installed " + appInfo.getName() + " application, version " + appInfo.getVersion() + " on device"
					+ resolveDevice.getDeviceInfo().getName());
			return true;
		}
		// Reached only when the package or the resolved device is null.
		return false;
	}
	
	@Override
	public String describe() {
		return toString();
	}
}
