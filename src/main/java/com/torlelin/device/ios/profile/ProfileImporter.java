package com.torlelin.device.ios.profile;

import com.torlelin.utils.ShellCommands;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * macOS import of signing data: the identity goes into the login keychain (for codesign) and the
 * profile into the folder Xcode reads profiles from.
 */
public class ProfileImporter {

	public static File getProfilesDir() {
		return new File(System.getProperty("user.home"), "Library/MobileDevice/Provisioning Profiles");
	}

	public static ProvisioningProfile importArchive(File p12, File mobileProvision, String password) throws IOException {
		ProvisioningProfile profile = new ProvisioningProfile(mobileProvision);
		// Each quote in the path and password becomes '\'' (close, escaped quote, reopen), so the
		// shell takes it literally.
		String output = ShellCommands.run("security import '" + p12.getAbsolutePath().replace("'", "'\\''") + "' -P '"
				+ password.replace("'", "'\\''") + "' -k ~/Library/Keychains/login.keychain -T /usr/bin/codesign");
		// Success is judged by "imported" in the output; no output counts as failure.
		if (output == null || !output.contains("imported")) {
			throw new IOException("Could not import the signing identity: " + output);
		}
		// Stored under its UUID, so importing the same profile again overwrites the earlier copy.
		File target = new File(getProfilesDir(), profile.getUuid() + ".mobileprovision");
		FileUtils.copyFile(mobileProvision, target);
		return new ProvisioningProfile(target);
	}
}
