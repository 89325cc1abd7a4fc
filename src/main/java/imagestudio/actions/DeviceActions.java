package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import imagestudio.Dialogs;

import java.awt.Component;

/**
 * Opens a device's window, by the device's name: the device's connection check opens its screen
 * (the UI port's window), as it does for the devices opened at the start.
 */
public class DeviceActions {

	/**
	 * Opens the named device's window; returns false (and, when showErrors, tells the user) when
	 * there is no such device or it fails to open.
	 */
	public static boolean openDevice(String deviceName, Component parent, boolean showErrors) {
		// The first device with exactly this name is used.
		Device device = null;
		for (Device d : DeviceManager.getInstance().getDevices()) {
			if (d.getDeviceInfo().getName().equals(deviceName)) {
				device = d;
				break;
			}
		}
		try {
			// A missing device, or one that isn't an AbstractDevice, ends in the same logged
			// failure as an open error.
			if (!(device instanceof AbstractDevice)) {
				throw new IllegalArgumentException("Unknown device: " + deviceName);
			}
			// The connection is checked first, so a failed check throws before openDevice runs.
			device.checkConnection();
			((AbstractDevice) device).openDevice();
			return true;
		} catch (Exception e) {
			ActionRecorder._log.warn("Failed to open device " + deviceName, e);
			if (showErrors) {
				new Dialogs().showError("Failed to open device " + deviceName + ": " + e.getMessage(), "Open Device");
			}
			return false;
		}
	}
}
