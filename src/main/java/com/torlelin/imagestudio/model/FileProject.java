/*
 * Keeps a project's settings in a Java properties file named by PROJECT_FILE inside the project
 * directory. For any key the file lacks, it falls back to the global AppConfiguration values. No
 * Properties object is cached: each getProperty or setProperty call rereads the whole file, and
 * setProperty writes it straight back. load builds a project from a directory and copies stored
 * values into fields, while saveProject writes those fields back. When a directory is given,
 * construction creates it and a default domain file if they are absent, then reads lastZone.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceManager;
import com.torlelin.image.DeviceType;
import com.torlelin.image.Domain;
import com.torlelin.image.DomainWriter;
import com.torlelin.image.ObjectSource;
import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.utils.Resources;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class FileProject implements Project {

	private String applicationName;
	private File directory;
	/**
	 * -1 means the version has not been read yet; getVersion then loads it from the properties on
	 * first use.
	 */
	private int version = -1;
	private DeviceType platform = DeviceType.GENERIC;
	/**
	 * When a directory is given, init replaces this with whatever getProperty returns for
	 * PROP_LAST_ZONE.
	 */
	private String lastZone = "default";
	private boolean mobile = false;
	private String description;
	private LanguageProperties languageProperties = new LanguageProperties();

	@Override
	public LanguageProperties getLanguageProperties() {
		return languageProperties;
	}

	public FileProject(String appName, File directory, int version) {
		applicationName = appName;
		setDirectory(directory);
		this.version = version;
		// init must run after setDirectory, because it creates files under that directory.
		init();
	}

	@Override
	public void saveProject() {
		// A null name is skipped, so any stored name is kept.
		if (applicationName != null)
			setProperty(PROP_APP_NAME, applicationName);
		// A null description or lastZone is not skipped: setProperty removes keys whose value is
		// null.
		setProperty(PROP_DESCRIPTION, description);
		setProperty(PROP_PLATFORM, platform.name());
		setProperty(PROP_VERSION, String.valueOf(version));
		setProperty(PROP_MOBILE, String.valueOf(mobile));
		setProperty(PROP_LAST_ZONE, lastZone);
	}

	@Override
	public int getVersion() {
		if (version != -1)
			return version;
		// Defaults to 1 when no value is stored or it fails to parse; a stored "abc" leaves
		// version at 1, while "3" yields 3.
		version = 1;
		String value = getProperty(PROP_VERSION);
		if (value != null) {
			try {
				version = Integer.parseInt(value);
			} catch (Throwable t) {
				// ignore
			}
		}
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public boolean hasApplicationName() {
		return (applicationName != null) && (applicationName.isEmpty() == false);
	}

	@Override
	public void setProperty(String key, String value) {
		// The existing file is loaded first so that the other keys survive, because the write
		// below replaces the whole file.
		File projectFile = new File(directory, PROJECT_FILE);
		Properties props = new Properties();
		if (projectFile.exists()) {
			try {
				FileReader in = new FileReader(projectFile);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// A read failure aborts the update before anything is written, whereas a write
				// failure below is only printed.
				throw new RuntimeException(e);
			}
		}
		// The parent directory must exist before FileWriter can create the file.
		if (!projectFile.getParentFile().exists()) {
			projectFile.getParentFile().mkdirs();
		}
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		FileWriter out = null;
		try {
			out = new FileWriter(projectFile);
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	@Override
	public String getProperty(String key) {
		File projectFile = new File(directory, PROJECT_FILE);
		if (projectFile.exists()) {
			Properties props = new Properties();
			try {
				FileReader in = new FileReader(projectFile);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				String result = props.getProperty(key);
				// A key missing from the file falls through to the global configuration, the same
				// as when there is no file at all.
				if (result != null)
					return result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// Use default global configuration value
		return AppConfiguration.getInstance().getValue(key);
	}

	@Override
	public String getFlagValue(ProjectProperty property) {
		// The enum constant's toString is used as the property key.
		return property.getStringValue(getProperty(property.toString()));
	}

	@Override
	public boolean isFlagSet(ProjectProperty property) {
		return property.getBooleanValue(getProperty(property.toString()));
	}

	@Override
	public int getFlagIndex(ProjectProperty property) {
		// The index is derived from the string value, so it follows the same file-then-global
		// lookup.
		return property.getIntValue(getFlagValue(property));
	}

	@Override
	public Properties loadProperties() {
		// Unlike getProperty, this has no global fallback: it returns only the stored entries, or
		// an empty Properties when there is no file.
		File projectFile = new File(directory, PROJECT_FILE);
		Properties props = new Properties();
		if (projectFile.exists()) {
			try {
				FileReader in = new FileReader(projectFile);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return props;
	}

	@Override
	public String toRelativePath(File output) {
		String path = getDirectory().getAbsolutePath();
		// The output file is expected to lie under the directory; the +1 skips the separator, so
		// directory /p and output /p/a/b.png give "a/b.png".
		return output.getAbsolutePath().substring(path.length() + 1);
	}

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public void setApplicationName(String name) {
		applicationName = name;
	}

	@Override
	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	private void init() {
		if (directory == null)
			return;
		if (!directory.exists())
			directory.mkdirs();
		// The default domain holds no objects and is saved with full window only when default.xml
		// is missing, so an existing domain is never overwritten.
		Domain domain = new Domain(new File(directory, "default.xml"),
				"default", new ArrayList<ObjectSource>(), null);
		if (!domain.getFile().exists()) {
			domain.setFullWindow(true);
			DomainWriter.save(domain);
		}
		lastZone = getProperty(PROP_LAST_ZONE);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares only directory, application name and platform; version, description,
		// mobile and lastZone are ignored.
		if (!(o instanceof FileProject))
			return false;
		if (o == this)
			return true;
		FileProject project = (FileProject) o;
		if (directory == null) {
			if (project.getDirectory() != null)
				return false;
		} else if (!directory.equals(project.getDirectory()))
			return false;
		if (applicationName == null) {
			if (project.getApplicationName() != null)
				return false;
		} else if (!applicationName.equals(project.getApplicationName()))
			return false;
		if (!platform.equals(project.getPlatform()))
			return false;
		return true;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String value) {
		description = value;
	}

	public static FileProject load(File dir) {
		// Passing -1 leaves the version unread, so the getVersion call below parses the stored
		// value.
		FileProject project = new FileProject(null, dir, -1);

		// The name stays null when neither the file nor the global configuration has it.
		project.setApplicationName(project.getProperty(PROP_APP_NAME));
		project.setDescription(project.getProperty(PROP_DESCRIPTION));

		try {
			// mobile changes only when the key resolves to a value; any failure while reading the
			// flag leaves it false.
			if (project.getProperty(PROP_MOBILE) != null) {
				project.setMobile(project.isFlagSet(ProjectProperty.MOBILE));
			}
		} catch (Throwable t) {
			// ignore
		}
		// getVersion parses and caches the stored value; otherwise the version is fixed at 1.
		if (project.getProperty(PROP_VERSION) != null) {
			project.getVersion();
		} else {
			project.setVersion(1);
		}
		String platformName = project.getProperty(PROP_PLATFORM);
		// When the name is absent, platform keeps its GENERIC default.
		if (platformName != null) {
			// valueOf throws for an unknown name rather than returning null, so an invalid
			// platform string is caught and the platform is left unset.
			try {
			if (DeviceType.valueOf(platformName) != null)
				project.setPlatform(DeviceType.valueOf(platformName));
			} catch(IllegalArgumentException e) {}
		}

		System.out.println(project.toString());
		return project;
	}

	@Override
	public String toString() {
		// Requires a non-null directory, since its absolute path goes into the message.
		return Resources.getString("projectToString", getDirectory()
				.getAbsolutePath(), getApplicationName());
	}

	public DeviceType getPlatform() {
		return platform;
	}

	public void setPlatform(DeviceType type) {
		platform = type;
	}

	@Override
	public String getAdbPath() {
		// A project-level adb path, which may come from the file or the global lookup, takes
		// precedence over AppConfiguration's getAdbPath.
		if (getProperty(PROP_ADB_PATH) != null)
			return getProperty(PROP_ADB_PATH);
		return AppConfiguration.getInstance().getAdbPath();
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#isMobileDevice()
	 */
	@Override
	public boolean isMobileDevice() {
		// A project counts as mobile if the flag is set or if DeviceManager currently lists at
		// least one device.
		boolean autoDetect = DeviceManager.getInstance().getDevices().size() > 0;
		return mobile || autoDetect;
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#setMobile(boolean)
	 */
	@Override
	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#getLastTest()
	 */
	@Override
	public String getLastTest() {
		// The last test is read from and written to the properties on every call, whereas lastZone
		// lives in a field and is persisted only by saveProject.
		return getProperty(PROP_LAST_TEST);
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#setLastTest(java.lang.String)
	 */
	@Override
	public void setLastTest(String test) {
		setProperty(PROP_LAST_TEST, test);
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#getLastZone()
	 */
	@Override
	public String getLastZone() {
		return lastZone;
	}

	/* (non-Javadoc)
	 * @see com.torlelin.imagestudio.model.Project#setLastZone(java.lang.String)
	 */
	@Override
	public void setLastZone(String zone) {
		// This only changes the field; it is written out on the next saveProject.
		lastZone = zone;
	}

}
