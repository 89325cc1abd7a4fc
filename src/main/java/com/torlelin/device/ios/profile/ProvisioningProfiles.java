package com.torlelin.device.ios.profile;

import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The provisioning profiles of this machine: on macOS the folder Xcode uses, elsewhere the
 * product's own folder, which signing data from the cloud is imported into.
 */
public class ProvisioningProfiles {
	private static final Logger _log = Logger.getLogger(ProvisioningProfiles.class);
	private static ProvisioningProfiles instance;

	private final File dir;
	private final List<ProvisioningProfile> profiles = new ArrayList<>();

	ProvisioningProfiles(File dir) {
		this.dir = dir;
		reload();
	}

	public static synchronized ProvisioningProfiles getInstance() {
		if (instance == null) {
			instance = new ProvisioningProfiles(Platform2.isOsx() ? ProfileImporter.getProfilesDir()
					: new File(ProductSettings.getConfigFile(), "provisioning-profiles"));
		}
		return instance;
	}

	public File getProfilesDir() {
		return dir;
	}

	/** Reads every .mobileprovision of the folder again; unreadable files are skipped. */
	public synchronized void reload() {
		profiles.clear();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".mobileprovision"));
		if (files == null) {
			return;
		}
		for (File f : files) {
			try {
				profiles.add(new ProvisioningProfile(f));
			} catch (IOException e) {
				_log.warn("Skipping provisioning profile " + f + ": " + e.getMessage());
			}
		}
	}

	public synchronized int getProfileCount() {
		return profiles.size();
	}

	public synchronized ProvisioningProfile getProfile(int index) {
		return profiles.get(index);
	}

	/**
	 * The profiles that hold the device, cover the bundle id (when given), have the wildcard app ID
	 * (when asked) and are not expired (unless asked). With failIfNone an empty result throws.
	 */
	public synchronized List<ProvisioningProfile> loadProfiles(String udid, boolean failIfNone, String bundleId,
			boolean wildcardOnly, boolean includeExpired) {
		reload();
		List<ProvisioningProfile> result = new ArrayList<>();
		for (ProvisioningProfile p : profiles) {
			if (p.hasDevice(udid) && (bundleId == null || p.matchesBundle(bundleId)) && (!wildcardOnly || p.isWildcard())
					&& (includeExpired || !p.isExpired())) {
				result.add(p);
			}
		}
		if (failIfNone && result.isEmpty()) {
			throw new IllegalStateException("No provisioning profile for device " + udid + " in " + dir);
		}
		return result;
	}

	/**
	 * Adds signing data (from a .def bundle) to the folder: the profile under its UUID and the
	 * identity beside it. The identity must open with the password.
	 */
	public synchronized ProvisioningProfile importSigningArchive(File p12, File mobileProvision, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			store.load(in, password == null ? new char[0] : password.toCharArray());
		}
		ProvisioningProfile profile = new ProvisioningProfile(mobileProvision);
		dir.mkdirs();
		File target = new File(dir, profile.getUuid() + ".mobileprovision");
		FileUtils.copyFile(mobileProvision, target);
		FileUtils.copyFile(p12, new File(dir, profile.getUuid() + ".p12"));
		reload();
		return new ProvisioningProfile(target);
	}
}
