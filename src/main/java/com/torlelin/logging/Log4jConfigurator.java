/*
 * Sets up log4j once, when the class is first loaded, from a properties file chosen by the
 * "log4j.properties" setting or kept in the product config directory. The file's "version" entry
 * is compared with the build number. A missing, unreadable or outdated file gets a fixed set of
 * default logger and appender entries. An optional message-length setting rewrites both layout
 * patterns, and any change is written back before log4j watches the file. setProperty and
 * getProperty reread the same file under a lock on this class.
 */
package com.torlelin.logging;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jConfigurator {

	static {
		String path = AppConfiguration.getInstance().getSetting("log4j.properties");
		File propFile;
		// Same lookup as in setProperty and getProperty: an explicit path wins, otherwise the file
		// sits in the config directory.
		if (path == null) {
			propFile = new File(ProductSettings.getConfigFile(), "log4j.properties");
		} else {
			propFile = new File(path);
		}
		Properties prop = new Properties();
		boolean addDefaultProperties = false;
		boolean writeToFile = false;
		String latestVersion = getBuildVersion();
		if (propFile == null || !propFile.exists()) {
			addDefaultProperties = true;
		} else {
			try {
				prop.load(new FileInputStream(propFile));
				String propVersion = prop.getProperty("version");
				// A file written for a different build is refreshed with the defaults; any keys it
				// holds that the defaults do not set are kept.
				if (propVersion == null || !propVersion.equals(latestVersion)) {
					addDefaultProperties = true;
				}
			} catch (IOException e) {
				addDefaultProperties = true;
				e.printStackTrace();
			}
		}
		// An empty but current file is treated like a missing one.
		if (addDefaultProperties || prop.isEmpty()) {
			prop.setProperty("version", latestVersion);
			writeToFile = true;
			prop.setProperty("log4j.rootLogger", "error, stdout, R");
			prop.setProperty("log4j.logger.com.experitest", "debug");
			prop.setProperty("log4j.logger.imagestudio", "debug");
			prop.setProperty("log4j.logger.com.experitest.image.agent.appiphone.uinative.SingleSocketClientConnectionManager", "warn");
			prop.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			prop.setProperty("log4j.appender.stdout.Threshold", "error");
			prop.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			prop.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
			prop.setProperty("log4j.appender.R", "com.torlelin.utils.STRollingFileAppender");
			prop.setProperty("log4j.logger.org.apache.http.wire", "error");
			// When Platform2.isNotOsx() holds, the log goes into the config location. Otherwise it
			// goes into a lowercased product folder, prefixed with ${user.home}/ unless legacy
			// mode is on.
			if (Platform2.isNotOsx()) {
				prop.setProperty("log4j.appender.R.File", ProductSettings.getConfigFile() + "/" + StudioConfig.pname + ".log");
			} else {
				prop.setProperty("log4j.appender.R.File",
						(StudioConfig.legacyMode ? "" : "${user.home}/") + AppConfiguration.getProductName2().toLowerCase() + "/" + StudioConfig.pname + ".log");
			}
			prop.setProperty("log4j.appender.R.MaxFileSize", "10MB");
			prop.setProperty("log4j.appender.R.MaxBackupIndex", "10");
			prop.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
			prop.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
			prop.setProperty("log4j.appender.R.Threshold", "debug");
		}
		String maxLogMessageLength = AppConfiguration.getInstance().getSetting("log4j.message.length");
		if (maxLogMessageLength != null) {
			int maxLogMessageLengthInt = 10 * 1000 * 1000;
			try {
				maxLogMessageLengthInt = Integer.parseInt(maxLogMessageLength);
				// The setting is raised to at least 100 and put into the %.Nm conversion, so "50"
				// becomes "%.100m" and "5000" becomes "%.5000m". A value that is not a number is
				// reported and leaves both patterns as they were.
				maxLogMessageLengthInt = Math.max(100, maxLogMessageLengthInt);
				prop.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + maxLogMessageLengthInt + "m%n");
				prop.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%." + maxLogMessageLengthInt + "m%n");
				writeToFile = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (writeToFile) {
			try {
				// Changes go to disk first so the watched file matches them, and configureAndWatch
				// rechecks it every 6000 ms. If writing fails, log4j is configured from the
				// in-memory properties without a watch.
				prop.store(new FileOutputStream(propFile), null);
				PropertyConfigurator.configureAndWatch(propFile.getAbsolutePath(), 6000);
			} catch (IOException e) {
				PropertyConfigurator.configure(prop);
				Logger.getRootLogger().error("Error configuring log4j", e);
			}
		} else {
			PropertyConfigurator.configureAndWatch(propFile.getAbsolutePath(), 6000);
		}
		// Runs last and overwrites any factory LambdaLogger picked before, so later loggers go
		// through log4j.
		LambdaLogger.setDefaultFactory2(Log4jLoggerFactory.class);
	}

	/**
	 * Reads "version" from the build.number resource. A missing resource, a missing or empty
	 * value, or any read error gives "0.0".
	 */
	public static String getBuildVersion() {
		try {
			InputStream buildPropertiesStream = Log4jConfigurator.class.getClassLoader().getResourceAsStream("build.number");
			if (buildPropertiesStream == null) {
				return "0.0";
			}

			Properties buildProperties = new Properties();
			buildProperties.load(buildPropertiesStream);
			String version = buildProperties.getProperty("version");
			return (version != null) && !version.isEmpty() ? version : "0.0";
		} catch (Exception ex) {
			ex.printStackTrace();
			return "0.0";
		}
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c.getName());
	}

	public static Logger getLogger(Object obj) {
		return Logger.getLogger(obj.getClass().getName());
	}

	/**
	 * A null key or value does nothing. Otherwise the file is reread, changed, stored and applied
	 * at once; if reading or writing fails, log4j is still configured from whatever properties are
	 * in memory, and the error is logged.
	 */
	public static void setProperty(String key, String value) {
		if ((key != null) && (value != null)) {
			synchronized (Log4jConfigurator.class) {
				String path = AppConfiguration.getInstance().getSetting("log4j.properties");
				File propFile;
				if (path == null) {
					propFile = new File(ProductSettings.getConfigFile(), "log4j.properties");
				} else {
					propFile = new File(path);
				}
				Properties prop = new Properties();
				try {
					prop.load(new FileInputStream(propFile));
					prop.setProperty(key, value);
					prop.store(new FileOutputStream(propFile), null);
					PropertyConfigurator.configure(prop);
				} catch (IOException e) {
					PropertyConfigurator.configure(prop);
					Logger.getRootLogger().error("Error configuring log4j", e);
				}
			}
		}
	}

	/**
	 * Reads the file anew on each call, under the same lock as setProperty. A null key gives null,
	 * and a read error is logged.
	 */
	public static String getProperty(String key) {
		String res = null;
		if (key != null) {
			synchronized (Log4jConfigurator.class) {
				String path = AppConfiguration.getInstance().getSetting("log4j.properties");
				File propFile;
				if (path == null) {
					propFile = new File(ProductSettings.getConfigFile(), "log4j.properties");
				} else {
					propFile = new File(path);
				}
				Properties prop = new Properties();
				try {
					prop.load(new FileInputStream(propFile));
				} catch (IOException e) {
					Logger.getRootLogger().error("Error configuring log4j", e);
				}
				res = prop.getProperty(key);
			}
		}
		return res;
	}
}
