/*
 * Holds process-wide product paths and a settings store backed by a properties file. Paths come
 * from the static product name, the PROGRAMDATA and APPDATA environment variables, and system
 * properties. The first getProperties call loads app.properties and starts a daemon reader thread
 * that keeps reloading the file. setSetting writes each change back to the same file. The
 * singleton instance is set by setInstance, and subclasses supply the device settings.
 */
package com.torlelin.settings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public abstract class ProductSettings {

	static Logger _log = Logger.getLogger(ProductSettings.class);
	
	private static ProductSettings instance;
	protected static String PRODUCT_NAME = "";
	/**
	 * Built from the initial empty name when the class loads, so a later change to PRODUCT_NAME
	 * leaves this path as it is unless the field is reassigned.
	 */
	protected static File configFile = new File(PRODUCT_NAME+".configuration");
	public static File getConfigFile() {
		return configFile;
	}
	
	public static File getSettingsDir() {
		final File settingsDir;
		// For product names with this prefix, settings live in a grid_global folder under
		// PROGRAMDATA, or under the working directory when that variable is unset or empty. Other
		// products use the config file path.
		if (PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
			final String programData = System.getenv("PROGRAMDATA");
			File gridSettingsDir = null;
			final String gridSettingsDirName = "grid_global";
			if (programData == null || programData.isEmpty()) {
				settingsDir = new File(getApplicationBaseDir(), gridSettingsDirName);
			} else {
				settingsDir = new File(programData, gridSettingsDirName);
			}
		} else {
			settingsDir = getConfigFile();
		}
		return settingsDir;
	}

	public static File getApplicationBaseDir() {
		return new File(System.getProperty("user.dir"));
	}
	
	public String getDocUrl(String pageName) {
		File docdir = new File(getApplicationBaseDir(), "doc");
		return new File(docdir,pageName+".html").toURI().toString();
	}
	
	/**
	 * Replaced as a whole by loadProperties and guarded by propertiesLock.
	 */
	private Properties properties = null;
	private final Object propertiesLock = new Object();
	
	public static ProductSettings getInstance() {
		return instance;
	}
	
	public static void setInstance(ProductSettings ins) {
		instance = ins;
	}

	public static String getProductName() {
		return PRODUCT_NAME;
	}
	/**
	 * Guards readerThread so that only one reader runs; the reader clears the field under this
	 * lock when it is stopped by the user.
	 */
	final Object lock = new Object();
	Thread readerThread;
	private void startReaderThread() {
		synchronized (lock) {
		if (readerThread == null || !readerThread.isAlive()) {
			this.readerThread = new PropertiesReaderThread(this);
			readerThread.setDaemon(true);
			readerThread.start();
		}
		}
	}
	
	public void stop() {
		synchronized (lock) {
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();			
		}
		}
	}
	public void setSetting(String name, String value) {
		File propfile = new File(ProductSettings.getConfigFile(), "app.properties");
		// Edits the shared cached Properties object in place, then writes the whole set back to
		// app.properties. A write failure is only logged, and the in-memory change stays.
		Properties prop = getProperties();
		if (value == null)
		{
			prop.remove(name);			
		}
		else
		{
		    prop.setProperty(name, value);
		}
		synchronized (propertiesLock) {
			try {
				try (FileWriter fw = new FileWriter(propfile)) {
					prop.store(fw, null);
					properties = prop;
				}
			} catch (IOException e) {
				_log.error("Got an exception.", e);
			}
		}
	}
	
	public Properties getProperties() {
		synchronized (propertiesLock) {
		// Loading and starting the reader happen under propertiesLock, so concurrent first calls
		// load only once. The lock is reentrant with the one that loadProperties takes.
		if (properties == null) {				
			loadProperties();
			startReaderThread();
		} 
		}
		return properties;
	}
	
	final void loadProperties() {
		File propfile = new File(ProductSettings.getConfigFile(), "app.properties");
		synchronized (propertiesLock) {

			Properties prop = null;
			// A missing file yields empty properties, while an existing file that cannot be read
			// throws RuntimeException.
			if (propfile.exists()) {
				prop = new Properties();
				try (FileReader fr = new FileReader(propfile)) {
					prop.load(fr);
				} catch (IOException e) {
					throw new RuntimeException("Could not read application properties from "+propfile, e);
				}
			}
	
			if (prop == null) {
				prop = new Properties();
			}
	
			properties = prop;
		}
	}

	public String getSetting(String name) {
		return getProperties().getProperty(name);
	}
	
	public String getSettingOrDefault(String name, String def) {
		String ret = getSetting(name);
		if (null == ret) {
			ret = def;
		}
		return ret;
	}

    public abstract DeviceSettings getDeviceSettings();
    
    public static boolean isCloud() {
    	return PRODUCT_NAME.toLowerCase().contains("cloud");
    }

	public static File getDataDir() {
		File ret = null;
		// Cloud and prefixed products use a PROGRAMDATA-based folder. Other products use APPDATA
		// when it exists, then the home folder on macOS, then the temp folder. Each choice appends
		// the lowercased product name.
		if (PRODUCT_NAME.toLowerCase().contains("cloud") || PRODUCT_NAME.toLowerCase().startsWith("seetest_")) {
			final String programData = System.getenv("PROGRAMDATA");
			if (programData == null || programData.isEmpty()) {
				ret = new File(getApplicationBaseDir(), PRODUCT_NAME.toLowerCase());
			} else {
				ret = new File(programData, PRODUCT_NAME.toLowerCase());
			}
		} else {
			if (System.getenv("APPDATA") != null && new File(System.getenv("APPDATA")).exists()) {
				ret = new File(System.getenv("APPDATA"), PRODUCT_NAME.toLowerCase());
			} else {
				if (SystemUtils.IS_OS_MAC_OSX) {
					ret =  new File(System.getProperty("user.home"), PRODUCT_NAME.toLowerCase());
				} else {
					ret = new File(System.getProperty("java.io.tmpdir"),PRODUCT_NAME.toLowerCase());
				}
			}
		}
		
		if (!ret.exists())
		{
			// A failure to create the folder is only logged, and the path is returned anyway.
			if (!ret.mkdirs())
			{
				_log.error("Could not create folder: "+ret);
			}
		}
		try {
			System.out.println("Product name: "+PRODUCT_NAME);
			System.out.println("Appdir path: "+ret.getAbsolutePath());
		} catch (Exception e) {
			System.err.println("Cannot write to log");
		}
		return ret;
	}
}
