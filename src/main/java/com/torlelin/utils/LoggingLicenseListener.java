/*
 * LicenseListener that sends log, warning and error callbacks to log4j as "second:first" lines and
 * ignores the rest; verify returns false, compareStrings returns 0 and isDialogOpen returns false
 * in every case.
 */
package com.torlelin.utils;

import com.torlelin.image.ToastLength;

import org.apache.log4j.Logger;

public class LoggingLicenseListener implements LicenseListener {
	Logger _log = Logger.getLogger(LoggingLicenseListener.class);
	@Override
	public void doAction(String s) {
	}

	@Override
	public void onAgentEvent(String s, ToastLength toastLength) {
	}

	@Override
	public int compareStrings(String s, String s2) {
		return 0;
	}

	@Override
	public void onInit() {
	}

	@Override
	public void logInfo(String s, String s2) {
		// The second argument is printed first, so logInfo("ready", "init") logs "init:ready".
		_log.info(s2 + ":" + s);
	}

	@Override
	public void onMessage(String s, String s2) {
	}

	@Override
	public void logWarning(String s, String s2) {
		_log.warn(s2 + ":" + s);
	}

	@Override
	public void reportError(String s, String s2) {
		_log.error(s2 + ":" + s);
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void handleObject(Object o) {
	}

	@Override
	public boolean verify(String s, String s2) {
		// Nothing here can confirm; logged and refused.
		_log.info(s2 + ":" + s);
		return false;
	}

	@Override
	public void logLicenseError(boolean b, String s) {
		_log.error("License error: " + s);
	}

	@Override
	public String logMessage(String s, String s2, boolean b) {
		_log.info(s2 + ":" + s);
		// Logs the message and returns null, so callers get no reply text.
		return null;
	}

	@Override
	public boolean isDialogOpen() {
		return false;
	}

	@Override
	public void logFloatingDialogRequired() {
		_log.error("Floating license dialog input is required. You should disable dialog open.");
	}
}
