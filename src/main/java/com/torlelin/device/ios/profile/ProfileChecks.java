package com.torlelin.device.ios.profile;

import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks of the provisioning profile an .ipa carries (Payload/X.app/embedded.mobileprovision).
 */
public class ProfileChecks {

	/** True when the app's embedded profile lists the device. */
	public static boolean canInstallOnDevice(String ipaPath, DeviceInfo deviceInfo) {
		ProvisioningProfile embedded = readEmbeddedProfile(ipaPath);
		// No embedded profile, or an ipa that cannot be read, counts as not installable.
		return embedded != null && embedded.hasDevice(deviceInfo.getSerialNumber());
	}

	/** Before install: the app must carry a profile that lists the device. */
	public static void prepareForDevice(String ipaPath, String udid) {
		ProvisioningProfile embedded = readEmbeddedProfile(ipaPath);
		// A missing profile and one without the device give the same user input error.
		if (embedded == null || !embedded.hasDevice(udid)) {
			throw new InternalException(null, "iOS application " + ipaPath + " has no provisioning profile for device " + udid,
					InternalException.USER_INPUT_ERROR);
		}
	}

	static ProvisioningProfile readEmbeddedProfile(String ipaPath) {
		try (ZipFile zip = new ZipFile(ipaPath)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Only a profile directly inside a top-level .app matches, not one in a bundle
				// nested deeper.
				if (entry.getName().matches("Payload/[^/]+\\.app/embedded\\.mobileprovision")) {
					// The profile is parsed from a file, so the entry is copied out and deleted
					// again once read.
					File tmp = File.createTempFile("embedded", ".mobileprovision");
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
						return new ProvisioningProfile(tmp);
					} finally {
						tmp.delete();
					}
				}
			}
		} catch (IOException e) {
			// An unreadable archive or a profile that fails to parse both count as no profile.
			return null;
		}
		return null;
	}
}
