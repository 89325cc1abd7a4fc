/*
 * Contract for a project's stored settings, location and run options, plus the file name and keys
 * under which settings are kept.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.LanguageProperties;

import java.io.File;
import java.util.Properties;

public interface Project {

	/**
	 * In FileProject this file sits inside the project directory and holds the keys below as Java
	 * properties.
	 */
	public static final String PROJECT_FILE = ".project";
	public static final String PROP_ADB_PATH = "adb.path";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_APP_NAME = "app.name";
	public static final String PROP_PLATFORM = "platform";
	public static final String PROP_VERSION = "version";
	public static final String PROP_MOBILE = "mobile";
	public static final String PROP_LAST_TEST = "last.test";
	/**
	 * Unlike the dotted keys, this one is camel case, so stored files must use that exact
	 * spelling.
	 */
	public static final String PROP_LAST_ZONE = "lastZone";

	public abstract int getVersion();

	public abstract File getDirectory();

	public abstract String getLastTest();

	public abstract LanguageProperties getLanguageProperties();

	/**
	 * FileProject falls back to the global configuration when the project lacks the key.
	 */
	public abstract String getProperty(String key);

	public abstract String getApplicationName();

	public abstract String getAdbPath();

	public abstract boolean isFlagSet(ProjectProperty property);

	public abstract int getFlagIndex(ProjectProperty property);

	public abstract String getLastZone();

	/**
	 * In FileProject, a null value removes the key.
	 */
	public abstract void setProperty(String key, String value);

	public abstract Properties loadProperties();

	/**
	 * In FileProject, this writes the in-memory fields, including lastZone and mobile, to the
	 * properties file.
	 */
	public abstract void saveProject();

	public abstract void setLastZone(String zone);

	public abstract String toRelativePath(File output);

	public abstract String getFlagValue(ProjectProperty property);

	public abstract boolean hasApplicationName();

	public abstract void setApplicationName(String name);

	public abstract boolean isMobileDevice();

	public abstract void setLastTest(String test);

	public abstract void setMobile(boolean mobile);

	public abstract String getDescription();

	public abstract void setDescription(String value);

}
