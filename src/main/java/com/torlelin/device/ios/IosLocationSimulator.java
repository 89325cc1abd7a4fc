package com.torlelin.device.ios;

/**
 * The simulated GPS location of a local iOS device, set and reset through the device library.
 */
public class IosLocationSimulator {

	public static void setLocation(String udid, String latitude, String longitude) {
		// Coordinates go to the library as text, unparsed here; any code other than success throws
		// with that code.
		int result = ExperideviceLibrary.set_device_location(udid, latitude, longitude);
		if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new RuntimeException("Could not set the location of " + udid + " (error " + result + ")");
		}
	}

	public static void clearLocation(String udid) {
		int result = ExperideviceLibrary.reset_device_location(udid);
		if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			throw new RuntimeException("Could not reset the location of " + udid + " (error " + result + ")");
		}
	}
}
