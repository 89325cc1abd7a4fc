package com.torlelin.imagestudio.app;

import com.torlelin.device.DeviceType;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The applications kept in the application folder ("apk" in the config folder, as
 * DeviceUtils.getApkDirectory() names it): one package
 * file each, with an optional "FILE.properties" beside it holding packageName, bundleIdentifier,
 * versionName and mainActivity.
 */
public class AppRepository {
	private static final AppRepository instance = new AppRepository();
	private final List<AppPackage> apps = new ArrayList<>();
	/**
	 * setCloudApplications replaces this map whole; it is never merged.
	 */
	private Map<String, List<AppPackage>> cloudApplications = new HashMap<>();

	public static AppRepository getInstance() {
		return instance;
	}

	private static File getDirectory() {
		return new File(ProductSettings.getConfigFile(), "apk");
	}

	/**
	 * Reads the folder again and returns the most recently changed application, or null when
	 * there is none.
	 */
	public synchronized AppPackage reload() {
		// Cleared first, so a missing folder leaves no apps and returns null.
		apps.clear();
		AppPackage latest = null;
		File[] files = getDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				DeviceType type = typeOf(file);
				if (type == null) {
					continue;
				}
				AppPackage app = toPackage(file, type);
				apps.add(app);
				// The comparison is strict, so on equal times the file listed first stays latest.
				// The listing order is not sorted.
				if (latest == null || file.lastModified() > latest.getFile().lastModified()) {
					latest = app;
				}
			}
		}
		return latest;
	}

	private static DeviceType typeOf(File file) {
		// Extension case is ignored, e.g. "Shop.APK" is Android. Unknown extensions give null and
		// are skipped.
		switch (FilenameUtils.getExtension(file.getName()).toLowerCase()) {
		case "apk":
			return DeviceType.ANDROID;
		case "ipa":
		case "app":
			return DeviceType.IOS;
		case "cod":
			return DeviceType.BB;
		case "xap":
		case "appx":
			return DeviceType.WP8;
		default:
			return null;
		}
	}

	private static AppPackage toPackage(File file, DeviceType type) {
		AppPackage app = new AppPackage();
		app.setFile(file);
		app.setDeviceType(type);
		// The name is the base name, e.g. "shop.apk" gives "shop".
		app.setName(FilenameUtils.getBaseName(file.getName()));
		app.setFileSize(file.length());
		app.setCreatedAt(file.lastModified());
		File propertiesFile = app.getPropertiesFile();
		if (propertiesFile.exists()) {
			Properties props = new Properties();
			try (FileReader reader = new FileReader(propertiesFile)) {
				props.load(reader);
			} catch (IOException e) {
				// An unreadable settings file stops the whole reload or register call.
				throw new RuntimeException("Could not read " + propertiesFile, e);
			}
			app.setPackageName(props.getProperty("packageName"));
			app.setBundleIdentifier(props.getProperty("bundleIdentifier"));
			app.setVersionName(props.getProperty("versionName"));
			app.setMainActivity(props.getProperty("mainActivity"));
		}
		return app;
	}

	/**
	 * Copies the package file into the application folder under the given name.
	 */
	public void addApplication(File file, String fileName) throws IOException {
		// Overwrites a file of the same name. The list sees it only after reload or registerFile.
		FileUtils.copyFile(file, new File(getDirectory(), fileName));
	}

	/**
	 * Puts the file with the given name (an instrumented copy, in the application folder or beside
	 * the original) in place of the original: the original leaves the folder, its settings pass on.
	 */
	public synchronized void replaceFile(File original, String fileName) throws IOException {
		File target = new File(getDirectory(), fileName);
		// The file is already in place, so there is nothing to move or delete.
		if (original.getCanonicalFile().equals(target.getCanonicalFile())) {
			return;
		}
		File beside = new File(original.getAbsoluteFile().getParentFile(), fileName);
		// An existing target is kept; the copy from beside the original only fills a gap.
		if (!target.exists() && beside.isFile()) {
			FileUtils.copyFile(beside, target);
		}
		File oldProps = new File(original.getParentFile(), AppUtils.getPropertiesFileName(original));
		File newProps = new File(target.getParentFile(), AppUtils.getPropertiesFileName(target));
		// Settings already kept for the target win over the original's.
		if (oldProps.exists() && !newProps.exists()) {
			FileUtils.moveFile(oldProps, newProps);
		}
		// Only an original inside the application folder is deleted; one elsewhere stays.
		if (original.getParentFile() != null
				&& original.getParentFile().getCanonicalFile().equals(getDirectory().getCanonicalFile())) {
			FileUtils.deleteQuietly(oldProps);
			FileUtils.deleteQuietly(original);
		}
		// The replacement is not listed here; registerFile adds it.
		apps.removeIf(a -> original.equals(a.getFile()));
	}

	/**
	 * Lists the application folder's file with the given name, writing its settings file when it has none.
	 */
	public synchronized AppPackage registerFile(String fileName) throws IOException {
		File file = new File(getDirectory(), fileName);
		DeviceType type = typeOf(file);
		if (!file.isFile() || type == null) {
			throw new IOException("Not an application file: " + file);
		}
		File propertiesFile = new File(file.getParentFile(), AppUtils.getPropertiesFileName(file));
		if (!propertiesFile.exists()) {
			// Creates an empty settings file, whose fields then read as null.
			FileUtils.touch(propertiesFile);
		}
		AppPackage app = toPackage(file, type);
		// Replaces an earlier entry for the same file instead of listing it twice.
		apps.removeIf(a -> file.equals(a.getFile()));
		apps.add(app);
		return app;
	}

	public synchronized int getApplicationCount() {
		return apps.size();
	}

	public synchronized AppPackage getAt(int index) {
		return apps.get(index);
	}

	/**
	 * The application whose label ("name:version") or file path is the given text.
	 */
	public synchronized AppPackage find(String labelOrPath) {
		for (AppPackage app : apps) {
			// An exact, case-sensitive match; the first in list order wins.
			if (app.toString().equals(labelOrPath) || app.getFile().getAbsolutePath().equals(labelOrPath)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * The application with the label and cloud id; an id of -1 matches any id.
	 */
	public synchronized AppPackage find(String label, long id) {
		for (AppPackage app : apps) {
			if (app.toString().equals(label) && (id == -1L || id == app.getId())) {
				return app;
			}
		}
		return null;
	}

	public synchronized AppPackage findByPackageName(String packageName) {
		for (AppPackage app : apps) {
			// A null name finds nothing. Either packageName or bundleIdentifier may match.
			if (packageName != null && (packageName.equals(app.getPackageName()) || packageName.equals(app.getBundleIdentifier()))) {
				return app;
			}
		}
		return null;
	}

	/**
	 * The cloud server's applications by name, as CloudApplicationsLoader last fetched them.
	 */
	public synchronized Map<String, List<AppPackage>> getCloudApplications() {
		// Returns the map itself, not a copy.
		return cloudApplications;
	}

	public synchronized void setCloudApplications(Map<String, List<AppPackage>> cloudApplications) {
		this.cloudApplications = cloudApplications;
	}

	/**
	 * The application with the name, or whose package file is at the given path.
	 */
	public synchronized AppPackage findByName(String nameOrPath) {
		for (AppPackage app : apps) {
			if (app.getName().equals(nameOrPath) || app.getFile().getAbsolutePath().equals(nameOrPath)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Among local and cloud applications with the name, the one whose version name or number is
	 * the given version.
	 */
	public synchronized AppPackage findVersion(String name, String version) {
		for (AppPackage app : listApps(true)) {
			// Local apps come before cloud ones. "3" matches version name "3" or number 3.
			if (name.equals(app.getName())
					&& (version.equals(app.getVersionName()) || version.equals(String.valueOf(app.getVersion())))) {
				return app;
			}
		}
		return null;
	}

	public synchronized List<AppPackage> listApps(boolean withCloud) {
		// A copy, so changing it leaves the repository untouched.
		List<AppPackage> list = new ArrayList<>(apps);
		if (withCloud) {
			for (List<AppPackage> versions : cloudApplications.values()) {
				list.addAll(versions);
			}
		}
		return list;
	}

	public synchronized List<String> getKnownAppNames() {
		List<String> names = new ArrayList<>();
		for (AppPackage app : apps) {
			names.add(app.getName());
		}
		return names;
	}
}
