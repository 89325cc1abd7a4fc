package com.torlelin.device.instrumentation.android;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the SDK's command line tools (adb, aapt) and reads what they print about APKs.
 */
public class InstrumentationUtils {
	/**
	 * versionName must be on the same line as the package name, since . doesn't cross newlines.
	 * Without it the output counts as not an APK.
	 */
	private static final Pattern PACKAGE = Pattern.compile("package: name='([^']*)'.*?versionName='([^']*)'");
	private static final Pattern ACTIVITY = Pattern.compile("launchable-activity: name='([^']*)'");

	/** Runs the command in the folder, stdout and stderr together; a process still running at the timeout is ended. */
	public static InstrumentationResult executeCommand(File dir, long timeout, String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// A null or non-folder dir leaves the command in this process's working folder.
		if (dir != null && dir.isDirectory())
			builder.directory(dir);
		InstrumentationResult state = new InstrumentationResult();
		state.process = builder.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Drains output on its own thread so the process can't stall on a full pipe while we wait.
		Thread reader = new Thread(() -> {
			try (InputStream in = state.process.getInputStream()) {
				in.transferTo(out);
			} catch (IOException ignored) {
			}
		}, "command output");
		reader.start();
		try {
			// a timeout of 0 (or less) waits for the command's end without a limit
			if (timeout <= 0)
				state.process.waitFor();
			else if (!state.process.waitFor(timeout, TimeUnit.MILLISECONDS))
				state.process.destroyForcibly();
			// Gives the reader up to a second to finish; output still unread by then is left out
			// of result.
			reader.join(1000L);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller; the output gathered so far is still
			// returned.
			Thread.currentThread().interrupt();
		}
		// After a timeout this is the partial output of the ended process.
		state.result = out.toString(StandardCharsets.UTF_8);
		return state;
	}

	public static InstrumentationResult runCommand(File dir, long timeout, String[] command) {
		try {
			return executeCommand(dir, timeout, command);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The package of the instrumentation that runs beside an application. */
	public static String getTestPackageName(String packageName) {
		// For example, com.example.app gives com.example.app.test.
		return packageName + ".test";
	}

	/** Reads the APK's manifest through aapt (beside adb); the launchable activity only when asked. */
	public static ApkInfo parseApk(File apk, boolean withActivity) throws IOException {
		File sdkDir = new File(AppConfiguration.getInstance().getAdbPath()).getParentFile();
		// aapt is looked for beside adb. When it's not there, it's run by name from the PATH.
		String aapt = sdkDir != null && new File(sdkDir, "aapt").exists() ? new File(sdkDir, "aapt").getPath() : "aapt";
		// Waits at most 30 seconds for aapt.
		String out = executeCommand(sdkDir, 30000L, aapt, "dump", "badging", apk.getAbsolutePath()).result;
		Matcher m = PACKAGE.matcher(out);
		if (!m.find())
			throw new IOException("Not an APK: " + apk + ": " + out.trim());
		ApkInfo info = new ApkInfo();
		info.packageName = m.group(1);
		info.versionName = m.group(2);
		Matcher a = ACTIVITY.matcher(out);
		// Takes the first launchable activity only.
		if (withActivity && a.find())
			info.activityName = a.group(1);
		return info;
	}

	public static String getApkVersionName(File apk) {
		try {
			return parseApk(apk, false).versionName;
		} catch (IOException e) {
			// Any run or parse failure reads as an unknown version, null.
			return null;
		}
	}

	public static File getBaseDir() {
		return new File(ProductSettings.getApplicationBaseDir(), "projects");
	}

	public static File getProjectsDir() {
		File dir = new File(getBaseDir(), "work");
		// The result of mkdirs is not checked: an existing folder is fine, and a folder that
		// couldn't be made is still returned.
		dir.mkdirs();
		return dir;
	}
}
