package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * Instrumentation of an Android application. Rewriting an APK to carry the on-device server is an
 * engine this project doesn't hold: instrument reads the application as it is and hands it back
 * for a plain install (no rewritten file, no skeleton).
 */
public class AndroidInstrumentation implements InstrumentationListener {

	/**
	 * Only reads the manifest. The files stay null and singleApk stays true. mainActivity is null
	 * unless withActivity is set and aapt lists one.
	 */
	public static InstrumentationResult instrument(String outputDir, String apkPath, boolean withActivity,
			CustomKeyStoreInfo keyStore, boolean signed, InstrumentationListener listener) throws Exception {
		ApkInfo info = InstrumentationUtils.parseApk(new File(apkPath), withActivity);
		InstrumentationResult result = new InstrumentationResult();
		result.packageName = info.packageName;
		result.mainActivity = info.activityName;
		return result;
	}
}
