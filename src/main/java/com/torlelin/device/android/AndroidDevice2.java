/*
 * Maps an adb device serial to an AndroidDevice2 whose SDK level and 'ps -e' result are gathered
 * in the background, and reads single device properties through 'adb shell getprop'. forSerial
 * hands out one shared instance per serial from deviceCache, creating an AsyncAndroidDevice on the
 * first request. That async instance later replaces its own cache entry with a CachedAndroidDevice
 * once its ps test finishes. getProperty is the helper the background tasks use to read
 * properties.
 */
package com.torlelin.device.android;

import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.ProcessOutput;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.OutputMode;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidDevice2 {
	static final ProcessRunner adbTool = ProcessRunner.getInstance();
	/**
	 * Shared by forSerial and AsyncAndroidDevice; every access shown locks on the map itself.
	 */
	static final Map<String, AndroidDevice2> deviceCache = new HashMap<>();
	static final LambdaLogger log = LambdaLogger.getLogger(AndroidDevice2.class);

	public static AndroidDevice2 forSerial(String serial) {
		final AndroidDevice2 dev;
		// The placeholder serial gets a fresh, uncached instance on each call.
		if (isPlaceholderId(serial))
			return new AsyncAndroidDevice(serial);
		synchronized (deviceCache) {
			dev = deviceCache.get(serial);
			if (dev == null) {
				final AndroidDevice2 newOne = new AsyncAndroidDevice(serial);
				deviceCache.put(serial, newOne);
				return newOne;
			}
		}
		return dev;
	}

	public abstract boolean passesPsTest();

	public abstract int getSdk();

	public static boolean isPlaceholderId(String serial) {
		return "0123456789ABCDEF".equalsIgnoreCase(serial);
	}

	public static String getProperty(String serial, String property) {
		final String adbBinary = adbTool.getAdbPath();
		final ProcessBuilder pb = new ProcessBuilder(adbBinary, "-s", serial, "shell", "getprop", property);
		try {
			final ProcessOutput pout = adbTool.runProcess(pb, OutputMode.STDOUT, ProcessRunner.defaultTimeout);
			if (pout == null || pout.isEmpty())
				return null; // nothing to return
			boolean multi = false;
			String ret = null;
			// The first line that isn't an adb notification becomes the value, and any later line,
			// notification or not, marks the output as multiline. For example, "* daemon started
			// successfully *" then "30" yields "30", while "30" then "31" logs a warning and
			// yields null. If every line is a notification, ret stays null.
			for (final String line : pout.toString().split("[\\r?\\n]+"))
				if (ret != null) {
					multi = true;
					break;
				} else if (line.startsWith("adb server is out of date.  killing...") || line.startsWith("* daemon ")
					&& line.endsWith(" *"))
					continue;
				else ret = line;
			// skipping ADB notification lines like 'adb server is out of date.  killing...' or '* daemon started successfully *'
			if (!multi)
				return ret;
			log.warnLazy(
				() -> "Retrieval of property " + property + " from device " + serial + " yielded a multiline output: " + pout
			);
		} catch (RuntimeException ex) {
			log.errorLazy(() -> "Failed to retrieve property " + property + " from device " + serial, ex);
		}
		return null; // some error occurred in 'adb shell getprop'
	}
}
