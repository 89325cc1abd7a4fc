package com.torlelin.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.profile.ProfileChecks;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IosAppHandlerTest {

	/**
	 * Wraps the given keys in a minimal plist dict.
	 */
	private static String plist(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
	}

	/**
	 * A profile for a single device. The UUID doubles as the name, and the expiry lies far ahead
	 * so it never lapses during the test.
	 */
	private static String profile(String uuid, String device) {
		return plist("<key>UUID</key><string>" + uuid + "</string><key>Name</key><string>" + uuid + "</string>"
				+ "<key>Entitlements</key><dict><key>application-identifier</key><string>TEAM1.*</string></dict>"
				+ "<key>ExpirationDate</key><date>2099-01-01T00:00:00Z</date>"
				+ "<key>ProvisionedDevices</key><array><string>" + device + "</string></array>");
	}

	@Test
	void anAppProvisionedForAnotherDeviceIsSignedWithThisMachinesProfile(@TempDir Path tmp) throws Exception {
		// Set before AppConfiguration.init so the studio's folders are created under tmp.
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		File profiles = ProvisioningProfiles.getInstance().getProfilesDir();
		profiles.mkdirs();
		// This machine's profile covers udid-1, the device under test.
		Files.writeString(new File(profiles, "dev.mobileprovision").toPath(), profile("P-DEV", "udid-1"));

		File ipa = tmp.resolve("Sample.ipa").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
			zip.putNextEntry(new ZipEntry("Payload/Sample.app/Info.plist"));
			zip.write(plist("<key>CFBundleIdentifier</key><string>com.example.sample</string>"
					+ "<key>CFBundleVersion</key><string>1.2</string><key>CFBundleExecutable</key><string>Sample</string>")
					.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Payload/Sample.app/embedded.mobileprovision"));
			zip.write(profile("P-OTHER", "udid-2").getBytes(StandardCharsets.UTF_8));
		}
		DeviceInfo device = new DeviceInfo("iPhone", "udid-1", "iOS");
		assertFalse(ProfileChecks.canInstallOnDevice(ipa.getPath(), device));

		// Preparing must re-sign the app with the local profile. The source file becomes a new
		// file that installs on udid-1, while the input ipa stays as it was.
		IosAppHandler handler = new IosAppHandler(ipa.getPath(), false, false, device, 1);
		assertEquals(AppSource.LOCAL_FROM_PATH, handler.prepareApplication());
		assertEquals("com.example.sample", handler.getBundleIdentifier());
		assertEquals("1.2", handler.getVersion());
		File installed = handler.getSourceFile();
		assertNotEquals(ipa, installed);
		assertTrue(ProfileChecks.canInstallOnDevice(installed.getPath(), device));
		// cleanUp deletes the re-signed copy.
		handler.cleanUp();
		assertFalse(installed.exists());
	}
}
