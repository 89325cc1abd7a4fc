/*
 * Holds the metadata of an application package: platform, identifiers, version, file locations and
 * CPU architectures. It is filled either through setters or by loadProperties, which reads a
 * properties file and overwrites most fields from it. getPackageName and getOriginalName choose
 * among several fields depending on the platform or on what is set. isSimulatorCompatible reads
 * the architecture set that loadProperties or setArchitectures supplies, and that set stays null
 * until one of them runs.
 */
package com.torlelin.device;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class AppInfo {

	protected File extractedFile = null;
	protected String mainActivity = null;
	protected String productId = null;
	protected String md5 = null;
	private boolean watchSupport = false;
	private boolean service = false;
	protected File file = null;
	protected String originalName = null;
	protected File propertiesFile = null;
	protected String packageName = null;
	protected String bundleIdentifier = null;
	protected String appName = null;
	/**
	 * Defaults to 1 and is kept when the properties file has no version or one that is not an
	 * integer.
	 */
	protected int version = 1;
	protected DeviceType platform = DeviceType.ANDROID;
	protected String versionName = null;
	protected boolean instrumented = false;
	/**
	 * Null until loadProperties or setArchitectures runs; loadProperties stores an empty set when
	 * the key is missing.
	 */
	private Set<Architecture> architectures;
	private String extraInfo = null;
	private Long projectId = null;

	public AppInfo() {
	}

	public Long getProjectId() {
		return projectId;
	}

	public DeviceType getPlatform() {
		return platform;
	}

	public String getVersionName() {
		return versionName;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Prefers the name recorded in the properties file, then the name of the file, and returns
	 * null when neither is set.
	 */
	public String getOriginalName() {
		if (originalName != null)
			return originalName;
		if (getFile() != null)
			return getFile().getName();

		return null;
	}

	public File getPropertiesFile() {
		return propertiesFile;
	}

	public File getExtractedFile() {
		return extractedFile;
	}

	public void setExtractedFile(File extractedFile) {
		this.extractedFile = extractedFile;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Chooses the identifier by platform: WP8 returns appName, IOS and IOS_APP return
	 * bundleIdentifier, and every other platform returns packageName.
	 */
	public String getPackageName() {
		if (platform == DeviceType.WP8)
			return appName;
		if (platform == DeviceType.IOS || platform == DeviceType.IOS_APP)
			return bundleIdentifier;
		return packageName;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return appName;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setPropertiesFile(File propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setPlatform(DeviceType platform) {
		this.platform = platform;
	}

	public void setVersionName(String v) {
		versionName = v;
	}

	/**
	 * Returns false without touching any field when the file does not exist, and propertiesFile
	 * must be set beforehand. Otherwise the platform is always reassigned: "ios" gives IOS, the
	 * string forms of BB and WP8 give those types, and anything else, including a missing type,
	 * gives ANDROID, so IOS_APP is never produced here.
	 */
	public boolean loadProperties() throws IOException {
		if (!propertiesFile.exists()) {
			return false;
		}
		FileReader rdr = new FileReader(
				propertiesFile);
		Properties props = new Properties();
		props.load(rdr);
		rdr.close();
		if ("ios".equals(props.getProperty("type"))) {
			platform = DeviceType.IOS;
		} else if (DeviceType.BB.toString().equals(props.getProperty("type"))) {
			platform = DeviceType.BB;
		} else if (DeviceType.WP8.toString().equals(props.getProperty("type"))) {
			platform = DeviceType.WP8;
		} else {
			platform = DeviceType.ANDROID;
		}
		String prpValue = props.getProperty("version");
		if (prpValue != null) {
			try {
				// A value that does not parse leaves the previous version in place.
				setVersion(Integer.parseInt(prpValue));
			} catch (Exception ex) {
			}
		}

		prpValue = props.getProperty("versionName");
		if (prpValue != null) {
			setVersionName(prpValue);
		}
		prpValue = props.getProperty("productId");
		if (prpValue != null) {
			setProductId(prpValue);
		}
		prpValue = props.getProperty("isWatchSupport");
		setWatchSupport((prpValue != null && prpValue
				.equalsIgnoreCase("true")));
		// Unlike version, versionName and productId, these fields are overwritten even when their
		// key is missing, and then become null.
		setPackageName(props.getProperty("packageName"));
		setMd5(props.getProperty("md5"));
		setMainActivity(props.getProperty("mainActivity"));
		prpValue = props.getProperty("isService");
		setService(prpValue != null && prpValue
				.equalsIgnoreCase("true"));
		appName = props.getProperty("appName");

		originalName = props.getProperty("file.name");

		this.bundleIdentifier = props.getProperty("bundleIdentifier");

		architectures = parseArchitectures(props);

		return true;
	}

	public boolean isSimulatorCompatible() {

		// Platforms other than IOS and IOS_APP count as compatible. For iOS the set must hold I386
		// or X86_64, so a null or empty set gives false.
		if (!EnumSet.of(DeviceType.IOS_APP, DeviceType.IOS).contains(getPlatform())) {
			return true;
		}

		return getArchitectures() != null
			&& (getArchitectures().contains(Architecture.I386)
			|| getArchitectures().contains(Architecture.X86_64));
	}

	protected boolean isWatchSupport() {
		return watchSupport;
	}

	protected void setWatchSupport(boolean watchSupport) {
		this.watchSupport = watchSupport;
	}

	public void setService(boolean service) {
		this.service = service;
	}

	public boolean isService() {
		return service;
	}

	private Set<Architecture> parseArchitectures(Properties props) {

		// The value is split on commas with no trimming, and each part goes through
		// Architecture.fromValue. For example "arm64,x86_64" gives {ARM64, X86_64}, while "arm64,
		// x86_64" gives {ARM64, UNKNOWN} because of the space; repeated values collapse into one
		// set entry.
		final String architecturesValuesText = props.getProperty("architectures");
		if (null == architecturesValuesText) {
			return Collections.emptySet();
		}

		return Arrays.stream(architecturesValuesText.split(","))
			.map(architectureValue -> Architecture.fromValue(architectureValue))
			.collect(Collectors.toSet());
	}

	public Set<Architecture> getArchitectures() {
		return architectures;
	}

	public void setArchitectures(final Set<Architecture> architectures) {
		this.architectures = architectures;
	}

}
