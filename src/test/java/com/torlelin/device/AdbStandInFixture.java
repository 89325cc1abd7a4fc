package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.adb.AdbClient;
import stubs.adb.AdbStandIn;

/**
 * One adb stand-in on a free loopback port per test run; ddmlib is pointed at it through its
 * ANDROID_ADB_SERVER_PORT setting before its first use.
 */
public final class AdbStandInFixture {
	private static AdbStandIn server;

	public static synchronized AdbStandIn start() throws IOException {
		if (server == null) {
			server = new AdbStandIn(0);
			server.start();
			System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(server.getPort()));
		}
		return server;
	}

	/**
	 * Makes baseDir the program's folder (user.dir) with bin/adb/adb.exe, a script that runs the stand-in
	 * adb client against the running stand-in, and bin/adb/UIAutomator.jar, the file pushed to the device
	 * (the stand-in device runs its own agent, so any content does). Returns the old user.dir.
	 */
	public static String useAdbClient(File baseDir) throws IOException {
		File bin = new File(baseDir, "bin/adb");
		bin.mkdirs();
		File script = new File(bin, "adb.exe");
		Files.writeString(script.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ new File(AdbClient.class.getProtectionDomain().getCodeSource().getLocation().getPath()) + "' -DANDROID_ADB_SERVER_PORT=" + server.getPort() + " "
				+ AdbClient.class.getName() + " \"$@\"\n");
		script.setExecutable(true);
		Files.writeString(new File(bin, "UIAutomator.jar").toPath(), "stand-in");
		return System.setProperty("user.dir", baseDir.getAbsolutePath());
	}

	public static AndroidDevice find(DeviceBridge bridge, String serial) {
		for (AndroidDevice d : bridge.getDevices())
			if (d.getSerialNumber().equals(serial))
				return d;
		return null;
	}

	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100L);
		}
		return false;
	}
}
