package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Applications of a local iOS device through the device library.
 */
public class IosAppUtils {

	/** The installed apps; system apps (under /Applications) only when asked. */
	public static List<SimulatorApp> listApplications(String udid, boolean includeSystem) {
		List<SimulatorApp> result = new ArrayList<>();
		for (SimulatorApp app : IosAppRegistry.getApps(udid).values()) {
			// An app without a path counts as a user app and is always kept.
			if (includeSystem || app.getPath() == null || !app.getPath().startsWith("/Applications/")) {
				result.add(app);
			}
		}
		return result;
	}

	public static void installApplication(String appPath, String udid) {
		IosDeviceManager.installApplication(appPath, udid);
	}

	public static void uninstallApplication(String bundleId, String udid) {
		PointerByReference error = new PointerByReference();
		int result = ExperideviceLibrary.experi_uninstall_app(udid, bundleId, error);
		if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
			// The library's message when it gave one, otherwise the numeric code.
			String message = error.getValue() != null ? error.getValue().getString(0) : "error " + result;
			throw new RuntimeException("Could not uninstall " + bundleId + " from " + udid + ": " + message);
		}
	}

	/** The installed path of the app on the device, or null when it is not installed. */
	public static String getApplicationPath(String udid, String bundleId) {
		PointerByReference path = new PointerByReference();
		// Receives the byte length of the returned path; the string is read by that length, not up
		// to a terminator.
		IntBuffer length = IntBuffer.allocate(1);
		int result = ExperideviceLibrary.retrieve_app_path(udid, bundleId, path, length);
		Pointer p = path.getValue();
		if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS || p == null) {
			return null;
		}
		try {
			// Exactly length bytes, decoded as UTF-8.
			return new String(p.getByteArray(0, length.get(0)), java.nio.charset.StandardCharsets.UTF_8);
		} finally {
			// Freed on every path once a string was returned, after it is copied into Java.
			ExperideviceLibrary.experifree(p);
		}
	}
}
