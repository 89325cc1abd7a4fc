package com.torlelin.imagestudio.app;

import org.apache.log4j.Logger;

/**
 * Usage events of app launches. No usage service is called: each event is written to the log.
 */
public class Analytics {
	private static final Logger _log = Logger.getLogger(Analytics.class);

	public static void track(String packageName, String version, ActionType type, int platform) {
		// Written at info level; if info is off for this logger, events are lost.
		_log.info("app " + type + ": " + packageName + " (" + version + ", platform " + platform + ")");
	}
}
