package com.torlelin.device;

import com.torlelin.device.android.AndroidDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.adb.AdbClient;
import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

/**
 * One adb stand-in on a free loopback port per test run; ddmlib is pointed at it through its
 * ANDROID_ADB_SERVER_PORT setting before its first use.
 */
public final class AdbStandInFixture {
	/**
	 * There is one server per JVM, shared by every test class; devices added by earlier tests stay
	 * attached.
	 */
	private static AdbStandIn server;

	/**
	 * Synchronized and idempotent, so any test may call it first. Port 0 lets the OS pick a free
	 * port, which is then published before ddmlib reads ANDROID_ADB_SERVER_PORT.
	 */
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
	 * adb client against the running stand-in (with org.json, for the server its start-server starts), and bin/adb/UIAutomator.jar, the file pushed to the device
	 * (the stand-in device runs its own agent, so any content does). Returns the old user.dir.
	 */
	public static String useAdbClient(File baseDir) throws IOException {
		// Call start() first, because the script embeds server.getPort().
		File bin = new File(baseDir, "bin/adb");
		bin.mkdirs();
		File script = new File(bin, "adb.exe");
		Files.writeString(script.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ new File(AdbClient.class.getProtectionDomain().getCodeSource().getLocation().getPath()) + File.pathSeparator
				+ new File(org.json.JSONObject.class.getProtectionDomain().getCodeSource().getLocation().getPath()) + "' -DANDROID_ADB_SERVER_PORT=" + server.getPort() + " "
				+ AdbClient.class.getName() + " \"$@\"\n");
		script.setExecutable(true);
		Files.writeString(new File(bin, "UIAutomator.jar").toPath(), "stand-in");
		// System.setProperty returns the previous value, which callers restore in a finally block.
		return System.setProperty("user.dir", baseDir.getAbsolutePath());
	}

	/**
	 * Builds dir/packageName.apk with the SDK's aapt (on the PATH): a manifest of the package, at the version.
	 * The manifest's android: attributes resolve against a two-attribute framework package built first, with
	 * the framework's ids for versionCode and versionName, as no android.jar is at hand.
	 */
	public static File apk(File dir, String packageName, String versionName) throws IOException, InterruptedException {
		// Builds into dir/framework and dir/framework.apk. The package manifest and APK are
		// written next to them, so one dir holds one package build at a time.
		File fw = new File(dir, "framework");
		new File(fw, "res/values").mkdirs();
		Files.writeString(new File(fw, "AndroidManifest.xml").toPath(), "<manifest package=\"android\"/>");
		Files.writeString(new File(fw, "res/values/attrs.xml").toPath(), "<resources><attr name=\"versionCode\" format=\"integer\"/>"
				+ "<attr name=\"versionName\" format=\"string\"/><public type=\"attr\" name=\"versionCode\" id=\"0x0101021b\"/>"
				+ "<public type=\"attr\" name=\"versionName\" id=\"0x0101021c\"/></resources>");
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), "<manifest package=\"" + packageName + "\"/>");
		File apk = new File(dir, packageName + ".apk");
		// The framework APK must exist before the second run, which links against it with -I. The
		// -f flag overwrites outputs left by an earlier run.
		aapt("package", "-f", "-x", "-M", fw + "/AndroidManifest.xml", "-S", fw + "/res", "-F", fw + ".apk");
		aapt("package", "-f", "--version-code", "1", "--version-name", versionName, "-I", fw + ".apk", "-M", manifest.getPath(),
				"-F", apk.getPath());
		return apk;
	}

	private static void aapt(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = "aapt";
		System.arraycopy(args, 0, command, 1, args.length);
		// stderr is merged into stdout, so one read drains all output before waitFor. On a nonzero
		// exit that output becomes the exception message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException("aapt failed: " + out);
	}

	/**
	 * Attaches a 480x800 stand-in device and, once adb lists it online, makes baseDir the program's folder
	 * (useAdbClient) and returns the program's handler of the device, ready and in the device registry.
	 */
	public static BaseDevice2 readyDevice(File baseDir, String serial) throws Exception {
		// useAdbClient comes only after the device is online, so the bridge here is made before
		// user.dir changes.
		start().add(new StandInDevice(serial, 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// find is called twice because the list may change between calls; a device that is listed
		// but offline also counts as not ready.
		if (!waitFor(() -> find(bridge, serial) != null && find(bridge, serial).isOnline()))
			throw new IllegalStateException(serial + " is not online");
		useAdbClient(baseDir);
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, serial));
		device.setDeviceStatus(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		return device;
	}

	/**
	 * Returns null when the serial is not listed.
	 */
	public static AndroidDevice find(DeviceBridge bridge, String serial) {
		for (AndroidDevice d : bridge.getDevices())
			if (d.getSerialNumber().equals(serial))
				return d;
		return null;
	}

	/**
	 * Polls up to 300 times, 100 ms apart, for about 30 s, which is under the classes' 60 s
	 * timeout. It returns false rather than throwing, so the caller's assertion reports the
	 * failure.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100L);
		}
		return false;
	}
}
