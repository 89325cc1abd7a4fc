package com.torlelin.imagestudio.app;

import com.torlelin.device.Architecture;
import com.torlelin.device.DeviceType;

import java.io.File;
import java.util.Set;

/**
 * An application the studio can install and launch: a package file on this machine, or one
 * held by a cloud server (bundled, with a cloud id).
 */
public class AppPackage {

	private String name;
	private DeviceType deviceType;
	private File file;
	private File packageFile;
	private String packageName;
	private String bundleIdentifier;
	private String appBundleIdentifier;
	private String identifier;
	private String versionName;
	/**
	 * -1 means no cloud id, and AppRepository.find treats -1 as any id.
	 */
	private long id = -1L;
	private String mainActivity;
	private String notes;
	private String label;
	private boolean cameraSupported;
	private long fileSize;
	private long createdAt;
	private boolean bundled;
	private Set<Architecture> architectures;
	private int version;
	private boolean blacklisted;
	private boolean priority;
	private boolean preInstalled;
	private boolean instrumentationDisabled;
	private boolean appBundle;
	private boolean bundle;
	private String productId;
	private String skeletonOrigin;

	public String getName() {
		return name;
	}

	public String getAppName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public File getFile() {
		return file;
	}

	public File getLocalFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Returns the file given to setPackageFile, not the one from setFile.
	 */
	public File getInstrumentationFile() {
		return packageFile;
	}

	public void setPackageFile(File packageFile) {
		this.packageFile = packageFile;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	/**
	 * The app bundle identifier, which is separate from getBundleIdentifier.
	 */
	public String getBundleId() {
		return appBundleIdentifier;
	}

	public void setAppBundleIdentifier(String appBundleIdentifier) {
		this.appBundleIdentifier = appBundleIdentifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Returns what setNotes stored.
	 */
	public String getUserComment() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCameraSupported(boolean cameraSupported) {
		this.cameraSupported = cameraSupported;
	}

	public long getSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The name of the package file as it was added (its copy in original-apks has this name).
	 */
	public String getOriginalName() {
		return file == null ? null : file.getName();
	}

	public boolean isCloudApp() {
		return bundled;
	}

	/**
	 * Both this and isCloudApp report the bundled flag.
	 */
	public boolean isCloud() {
		return bundled;
	}

	public void setBundled(boolean bundled) {
		this.bundled = bundled;
	}

	public void setArchitectures(Set<Architecture> architectures) {
		this.architectures = architectures;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * An empty or non-numeric version is kept as 0.
	 */
	public void setVersion(String version) {
		try {
			// Trimmed first, so " 12 " gives 12, while "1.2" gives 0.
			this.version = Integer.parseInt(version.trim());
		} catch (RuntimeException e) {
			// Covers both a number format error and the null pointer error of a null version.
			this.version = 0;
		}
	}

	public boolean isBlacklisted() {
		return blacklisted;
	}

	public boolean isPriority() {
		return priority;
	}

	public boolean isPreInstalled() {
		return preInstalled;
	}

	public boolean isInstrumentationDisabled() {
		return instrumentationDisabled;
	}

	public boolean isAppBundle() {
		return appBundle;
	}

	public boolean isBundle() {
		return bundle;
	}

	/**
	 * Installs are instrumented unless instrumentation is off for this application.
	 */
	public boolean requiresInstrumentation() {
		return !instrumentationDisabled;
	}

	public String getProductId() {
		return productId;
	}

	public String getSkeletonOrigin() {
		return skeletonOrigin;
	}

	/**
	 * The settings kept next to the package file, e.g. app.properties for app.apk.
	 */
	public File getPropertiesFile() {
		// Null when no file is set.
		return file == null ? null : new File(file.getParentFile(), AppUtils.getPropertiesFileName(file));
	}

	/**
	 * The label "name:version" that the application lists show and findApp matches.
	 */
	@Override
	public String toString() {
		// The version name wins. Without one the number shows, e.g. "Shop:0" when neither was set.
		return name + ":" + (versionName != null ? versionName : String.valueOf(version));
	}
}
