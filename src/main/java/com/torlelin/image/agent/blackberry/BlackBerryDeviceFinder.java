/*
 * Lists the PINs of USB-attached BlackBerry devices that have no registered Device yet, as
 * lowercase hexadecimal strings without a prefix. It returns an empty list when the desktop driver
 * is missing. An error while enumerating keeps the PINs gathered so far.
 */
package com.torlelin.image.agent.blackberry;

import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestUsbChannelImpl;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.BlackBerryDriverCheck;

import java.util.ArrayList;
import java.util.List;

public class BlackBerryDeviceFinder {

	private static BlackBerryDeviceFinder instance;

	public List<Object> getAvailablePins() {
		ArrayList<String> pins = new ArrayList<String>();
		if (!BlackBerryDriverCheck.isBlackBerryDriverInstalled()) {
			Log4jConfigurator.getLogger(this).warn("BlackBerry Desktop should be installed");
			return new ArrayList<Object>();
		}

		try {

			ArrayList<Long> pins2 = ExperitestUsbChannelImpl.GetPINs();
			for (Long pin2 : pins2) {
				Device device = (DeviceManager.getInstance().findDevice(BlackBerryIds.DEVICE_ID_PREFIX + Long.toHexString(pin2)));
				// no device is registered with this PIN yet
				if (device == null) {
					pins.add(Long.toHexString(pin2));
				}
			}

		} catch (Exception ignored) {

		}
		// The list holds only Strings; the double cast just retypes it.
		return (List<Object>) (List<?>) pins;
	}

	public static BlackBerryDeviceFinder getInstance() {
		if (instance == null) {
			instance = new BlackBerryDeviceFinder();
		}
		return instance;
	}
}
