package com.torlelin.utils;

import com.torlelin.image.ToastLength;

/**
 * Receives the events and messages of the licence handling.
 */
public interface LicenseListener {
	void doAction(String s);

	/**
	 * The second argument tells how long the toast is shown.
	 */
	void onAgentEvent(String s, ToastLength toastLength);

	int compareStrings(String s, String s2);

	void onInit();

	void logInfo(String s, String s2);

	void onMessage(String s, String s2);

	void logWarning(String s, String s2);

	void reportError(String s, String s2);

	void onUpdate();

	void onIdle();

	void handleObject(Object o);

	boolean verify(String s, String s2);

	void logLicenseError(boolean b, String s);

	String logMessage(String s, String s2, boolean b);

	boolean isDialogOpen();

	void logFloatingDialogRequired();
}
