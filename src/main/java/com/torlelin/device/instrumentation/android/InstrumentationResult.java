package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * The outcome of a command run or of an application instrumentation.
 */
public class InstrumentationResult {
	/**
	 * Set by command runs: the started process and everything it printed.
	 */
	public Process process;
	public String result;
	String packageName;
	String mainActivity;
	/**
	 * Starts true. instrument leaves it, and both files, untouched.
	 */
	boolean singleApk = true;
	File instrumentedFile;
	File skeletonFile;

	public String getPackageName() {
		return packageName;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public boolean isSingleApk() {
		return singleApk;
	}

	public File getInstrumentedFile() {
		return instrumentedFile;
	}

	public File getSkeletonFile() {
		return skeletonFile;
	}
}
