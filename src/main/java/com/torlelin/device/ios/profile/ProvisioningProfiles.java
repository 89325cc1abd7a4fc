package com.torlelin.device.ios.profile;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ProgressMonitor2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The provisioning profiles of this machine: on macOS the folder Xcode uses, elsewhere the
 * product's own folder, which signing data from the cloud is imported into.
 */
public class ProvisioningProfiles {
	private static final Logger _log = Logger.getLogger(ProvisioningProfiles.class);
	/**
	 * Created on first use inside the synchronized getInstance, so all callers share one folder
	 * view.
	 */
	private static ProvisioningProfiles instance;

	private final File dir;
	/**
	 * Guarded by this object's lock; cleared and filled again on every reload.
	 */
	private final List<ProvisioningProfile> profiles = new ArrayList<>();
	private final AppleAccountManager accountManager = new AppleAccountManager();

	ProvisioningProfiles(File dir) {
		this.dir = dir;
		// The folder is read at once, so getProfileCount and getProfile work right after
		// construction.
		reload();
	}

	public static synchronized ProvisioningProfiles getInstance() {
		if (instance == null) {
			// On macOS this is Xcode's folder; elsewhere it is the "provisioning-profiles"
			// subfolder of ProductSettings.getConfigFile().
			instance = new ProvisioningProfiles(Platform2.isOsx() ? ProfileImporter.getProfilesDir()
					: new File(ProductSettings.getConfigFile(), "provisioning-profiles"));
		}
		return instance;
	}

	public File getProfilesDir() {
		return dir;
	}

	public AppleAccountManager getAccountManager() {
		return accountManager;
	}

	/** Reads every .mobileprovision of the folder again; unreadable files are skipped. */
	public synchronized void reload() {
		// Clearing first makes deleted files drop out; if the folder cannot be listed, the list
		// stays empty.
		profiles.clear();
		File[] files = dir.listFiles((d, n) -> n.endsWith(".mobileprovision"));
		// listFiles gives null when the folder does not exist, is no directory, or cannot be read.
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

	/**
	 * Indexes follow the order of the last reload; any later reload can shift them.
	 */
	public synchronized ProvisioningProfile getProfile(int index) {
		return profiles.get(index);
	}

	/**
	 * The profiles that hold the device, cover the bundle id (when given), have the wildcard app ID
	 * (when asked) and are not expired (unless asked). With failIfNone an empty result throws.
	 */
	public synchronized List<ProvisioningProfile> loadProfiles(String udid, boolean failIfNone, String bundleId,
			boolean wildcardOnly, boolean includeExpired) {
		// Every query reads the folder again, so profiles added or removed on disk count at once.
		reload();
		List<ProvisioningProfile> result = new ArrayList<>();
		for (ProvisioningProfile p : profiles) {
			// The device test always applies; the bundle, wildcard and expiry tests apply only as
			// asked.
			if (p.hasDevice(udid) && (bundleId == null || p.matchesBundle(bundleId)) && (!wildcardOnly || p.isWildcard())
					&& (includeExpired || !p.isExpired())) {
				result.add(p);
			}
		}
		// Without failIfNone, no match gives an empty list rather than an exception.
		if (failIfNone && result.isEmpty()) {
			throw new IllegalStateException("No provisioning profile for device " + udid + " in " + dir);
		}
		return result;
	}

	/**
	 * The profile to sign the app with on the device: a wildcard one first, else (with
	 * allowPrefixed) one whose app ID covers the bundle id.
	 */
	public synchronized ProvisioningProfile findProfile(String udid, boolean failIfNone, String bundleId, boolean allowPrefixed) {
		// No bundle filter here: all valid profiles for the device are fetched, and the bundle is
		// checked below.
		List<ProvisioningProfile> found = loadProfiles(udid, failIfNone, null, false, false);
		for (ProvisioningProfile p : found) {
			// A wildcard profile wins whatever the bundle id is.
			if (p.isWildcard()) {
				return p;
			}
		}
		for (ProvisioningProfile p : found) {
			// A profile covering only this bundle is used only when allowPrefixed is set.
			if (allowPrefixed && p.matchesBundle(bundleId)) {
				return p;
			}
		}
		throw new NoWildcardAndNonPrefixedProfileAvailable("No wildcard or matching provisioning profile for " + bundleId + " on " + udid);
	}

	/** Any valid profile that holds the device, used when no matching one exists and fallback is allowed. */
	public synchronized ProvisioningProfile findFallbackProfile(String udid, boolean failIfNone, String bundleId) {
		// With failIfNone true, loadProfiles throws on an empty result, so get(0) always has an
		// element.
		List<ProvisioningProfile> found = loadProfiles(udid, true, null, false, false);
		// Which profile comes first follows the folder listing order, which listFiles does not
		// fix.
		_log.info("Using fallback provisioning profile " + found.get(0) + " for " + bundleId);
		return found.get(0);
	}

	/** The setting "ios.provisioning.fallback" (false by default). */
	public boolean isFallbackAllowed() {
		// parseBoolean gives false for null and for anything other than "true" in any case.
		return Boolean.parseBoolean(com.torlelin.imagestudio.model.AppConfiguration.getInstance().getProperty("ios.provisioning.fallback"));
	}

	/** The ipa's embedded profile must hold the device; otherwise it cannot be installed there. */
	public static void verifyIpa(String ipaPath, com.torlelin.device.BaseDevice device) {
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ipaPath)) {
			// Only a profile directly inside one .app folder under Payload counts; the first match
			// is used.
			java.util.zip.ZipEntry entry = zip.stream().filter(e -> e.getName().matches("Payload/[^/]+\\.app/embedded\\.mobileprovision"))
					.findFirst().orElseThrow(() -> new IOException("No provisioning profile in " + ipaPath));
			// ProvisioningProfile reads from a File, so the entry is copied beside the ipa and
			// deleted in finally, even when the check fails.
			File tmp = new File(ipaPath + ".mobileprovision");
			try (InputStream in = zip.getInputStream(entry)) {
				FileUtils.copyInputStreamToFile(in, tmp);
				if (!new ProvisioningProfile(tmp).hasDevice(device.getSerialNumber())) {
					throw new IOException("The provisioning profile of " + ipaPath + " does not hold device " + device.getSerialNumber());
				}
			} finally {
				tmp.delete();
			}
		} catch (IOException e) {
			// Callers get an UncheckedIOException both for a missing profile and for a foreign
			// device.
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Adds signing data (from a .def bundle) to the folder: the profile under its UUID and the
	 * identity beside it. The identity must open with the password.
	 */
	public synchronized ProvisioningProfile importSigningArchive(File p12, File mobileProvision, String password) throws Exception {
		// The identity is opened before anything is copied, so a wrong password leaves the folder
		// unchanged.
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			// A null password is tried as an empty one.
			store.load(in, password == null ? new char[0] : password.toCharArray());
		}
		ProvisioningProfile profile = new ProvisioningProfile(mobileProvision);
		dir.mkdirs();
		// Named by UUID, so importing the same profile again overwrites the earlier copy.
		File target = new File(dir, profile.getUuid() + ".mobileprovision");
		FileUtils.copyFile(mobileProvision, target);
		// The identity shares the profile's UUID as its base name.
		FileUtils.copyFile(p12, new File(dir, profile.getUuid() + ".p12"));
		reload();
		// The result is read from the copy in the folder, not from the source file.
		return new ProvisioningProfile(target);
	}

	/**
	 * The profile to sign with for the device and bundle: the user's own (setting ios.provisioning.profile, a
	 * profile file or UUID) when set, else the matching profile that expires last, exact app IDs before wildcards.
	 */
	public synchronized ProvisioningProfile chooseProfile(String udid, boolean failIfNone, String bundleId) {
		// A user-defined profile is returned without checking it against the device or the bundle.
		Optional<ProvisioningProfile> user = getUserDefinedProfile();
		if (user.isPresent()) {
			return user.get();
		}
		// max puts exact app IDs above wildcards, then picks the later expiry, so an exact profile
		// beats a wildcard that expires later. With no match and failIfNone false, the result is
		// null.
		return loadProfiles(udid, failIfNone, bundleId, false, false).stream()
				.max(Comparator.comparing((ProvisioningProfile p) -> !p.isWildcard()).thenComparing(ProvisioningProfile::getExpirationDate))
				.orElse(null);
	}

	public synchronized Optional<ProvisioningProfile> getUserDefinedProfile() {
		String setting = ProductSettings.getInstance().getSetting("ios.provisioning.profile");
		if (setting == null || setting.trim().isEmpty()) {
			return Optional.empty();
		}
		// The setting is taken as a file path first; if no such file exists, it is taken as a UUID
		// in the folder.
		File file = new File(setting.trim());
		if (!file.isFile()) {
			file = new File(dir, setting.trim() + ".mobileprovision");
		}
		try {
			return Optional.of(new ProvisioningProfile(file));
		} catch (IOException e) {
			_log.warn("User defined provisioning profile can't be read: " + setting + ": " + e.getMessage());
			return Optional.empty();
		}
	}

	/** What the application repository lists of an app package: file.name, bundleIdentifier and versionName. */
	public Properties loadProperties(IosInstrumentation app, ProgressMonitor2 monitor) {
		Properties p = new Properties();
		// Bundle "a.b" with version "1.2" gives "a.b.1.2.ipa"; without a version it gives
		// "a.b.ipa".
		p.setProperty("file.name", app.getBundleId() + (app.getAppVersion() == null ? "" : "." + app.getAppVersion()) + ".ipa");
		p.setProperty("bundleIdentifier", app.getBundleId());
		if (app.getAppVersion() != null) {
			p.setProperty("versionName", app.getAppVersion());
		}
		return p;
	}
}
