/*
 * Works out an app's version name and runs an external command with a bounded wait.
 * updateVersionName fills in a missing version from the app's properties file or, failing that,
 * from the app package itself, and writes the result back under versionName. runProcess hands a
 * ProcessBuilder to a CommandRunner thread, waits through ProcessWaiter, and returns the stderr
 * text collected by then.
 */
package com.torlelin.device.instrumentation;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.instrumentation.android.InstrumentationResult;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.timing.TaskWaiter;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InstrumentationHelper {
	private static Logger _log = Logger.getLogger(InstrumentationHelper.class);

	/**
	 * Returns at once when the app already has a version name. Android apps read
	 * applicationVersion and iOS apps read versionName, and an empty value falls back to
	 * getVersionName. Any other device type leaves the name empty, and that empty string is still
	 * stored. Load errors are logged, not thrown.
	 */
	public static void updateVersionName(AppPackage app) {
		String versionName = "";

		if (app == null)
			return;

		if (!(app.getVersionName() == null || app.getVersionName().isEmpty()))
			return;
		
		switch (app.getDeviceType()) {
		case ANDROID:
			try {
				Properties properties = new Properties();
				properties.load(new FileInputStream(app.getPropertiesFile()));
				versionName = properties.getProperty("applicationVersion");
				if (versionName == null || versionName.isEmpty()) {
					versionName = getVersionName(app.getFile(), app.getDeviceType());
				}
			} catch (Exception e) {
				_log.error("Can't load version name", e);
			}
			
			break;

		case IOS:
		case IOS_APP:
			
			try {
				Properties properties = new Properties();
				properties.load(new FileInputStream(app.getPropertiesFile()));
				versionName = properties.getProperty("versionName");
				if (versionName == null || versionName.isEmpty()) {
					versionName = getVersionName(app.getFile(), app.getDeviceType());
				}
			} catch (Exception e) {
				_log.error("Can't load version name", e);
			}
			break;
		}
		
		// Rewrites the file with the name under versionName, so later reads find it under that key
		// whichever key it came from.
		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream(app.getPropertiesFile()));
			properties.setProperty("versionName", versionName);

			FileWriter fileWriter = new FileWriter(app.getPropertiesFile());
			properties.store(fileWriter, null);
			fileWriter.close();
		} catch (Exception e) {
			_log.error("Can't store property", e);
		}
		
		app.setVersionName(versionName);
	}

	public static InstrumentationResult runProcess(File workingDirectory, long timeout, String... command) {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(workingDirectory);
		builder.environment().putAll(Collections.<String, String>emptyMap());
		
		CommandRunner commandRunner = new CommandRunner(builder);
		commandRunner.start();
		//wait until the process is completed
		TaskWaiter.run("runCodedUITest() waited ", new ProcessWaiter(commandRunner));
		return commandRunner.getResult();
	}
	
	/**
	 * Android reads the APK's version. IOS_APP unzips the archive into a new temp directory named
	 * by nanoTime, finds the app bundle there, and returns CFBundleVersion from its Info.plist.
	 * IOS and any other type give null.
	 */
	public static String getVersionName(File bundle, DeviceType os) {
		switch (os) {
		case ANDROID:
			return InstrumentationUtils.getApkVersionName(bundle);
		case IOS_APP:
			File tempDir = TempFileManager.getInstance().createTempDirectory(
					"temp", Long.toString(System.nanoTime()), null);
			FileUtils.unzip(bundle, tempDir, true);
			bundle = DeviceUtils.findAppBundle(tempDir);
			NSDictionary plist;
			File infoPlist = new File(bundle, "Info.plist");
			if (!infoPlist.exists())
				throw new RuntimeException("Failed to identify Info.plist");
			try {
				plist = (NSDictionary) PropertyListParser.parse(infoPlist);
			} catch (Exception e) {
				throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
			}
			
			return String.valueOf(plist.objectForKey("CFBundleVersion"));
		case IOS:	
		default:
			break;
		}
		
		return null;
	}
}
