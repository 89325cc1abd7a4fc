package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * The agent's commands on an Android device (the stand-in's), through the device's injector
 * (UIAutomator's command and screen sockets) and adb: each job's result is read back from the device.
 */
@Timeout(60)
class AndroidDeviceCommandsTest {
	/**
	 * The static folder and device are shared by all tests of the class, so the device log builds
	 * up across tests.
	 */
	@TempDir
	static File settings;
	private static BaseDevice2 device;
	private static String programDir;

	@BeforeAll
	static void openDevice() throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidcommandstest");
		AdbStandInFixture.start().add(new StandInDevice("commands-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "commands-1") != null && find(bridge, "commands-1").isOnline()));
		programDir = AdbStandInFixture.useAdbClient(settings);
		// The handler is made after useAdbClient, so its pushes and shell runs go through the
		// program's adb.
		device = AdbManager.createDeviceHandler(find(bridge, "commands-1"));
	}

	@AfterAll
	static void closeDevice() {
		// device is null if openDevice failed before the handler was made.
		if (device != null)
			device.close();
		System.setProperty("user.dir", programDir);
	}

	private static String deviceLog() {
		// logcat -d dumps the whole log accumulated so far, so the checks match lines written by
		// any earlier test too.
		return device.runShellCommand("logcat -d");
	}

	// the touches go without waiting for the device's answer: their log lines are waited for

	@Test
	void clickTouchesDownAndUpAtThePoint() throws Exception {
		device.performSwipe(null, 0, 100, 200, 1, false, 10);
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 100 200") && deviceLog().contains("touchUp 100 200")), deviceLog());
	}

	@Test
	void swipeMovesTheTouchFromStartToEnd() throws Exception {
		device.drag(0, 10, 700, 10, 100, 100L);
		// The move is expected at the midpoint of the drag: (700 + 100) / 2 = 400 on the same x of
		// 10.
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 10 700") && deviceLog().contains("touchMove 10 400")
				&& deviceLog().contains("touchUp 10 100")), deviceLog());
	}

	@Test
	void sentTextStandsInTheEditFieldOfTheDump() {
		device.performGesture("hello world", null, -1, false, 0, 0);
		DumpNode[] found = ElementFinder.getInstance().findArray("//*[@text='hello world']", device.getDump(), false, true);
		assertEquals(1, found.length);
		assertEquals("android.widget.EditText", found[0].getPropertyValue("class"));
	}

	@Test
	void aKeyTokenPressesTheHardwareKey() {
		device.performGesture("{home}", null, -1, false, 0, 0);
		// Unlike the touches, the log is read once here, with no wait.
		assertTrue(deviceLog().contains("keyevent KEYCODE_HOME"));
	}

	@Test
	void theScreenIsTheDevicesScreen() {
		BufferedImage image = device.getScreen(false).getImage();
		assertEquals(480, image.getWidth());
		assertEquals(800, image.getHeight());
		// The center of the 480x800 screen, (240, 400), is expected to be opaque white.
		assertEquals(0xffffffff, image.getRGB(240, 400));
	}

	@Test
	void theDumpIsSearchedByXPath() {
		DumpNode[] found = ElementFinder.getInstance().findArray("//*[@class='android.widget.Button']", device.getDump(), false, true);
		assertEquals(1, found.length);
		assertEquals("OK", found[0].getPropertyValue("text"));
	}

	@Test
	void anInstalledAppIsLaunchedAndUninstalled() throws Exception {
		File apk = AdbStandInFixture.apk(settings, "com.example.notes", "1.0");
		// The package name is read back from the installed APK built by aapt, not passed in.
		assertEquals("com.example.notes", device.installApp(apk.getPath(), false, false, false, 60000L, null).getPackageName());
		assertTrue(device.isPackageInstalled("com.example.notes", true));

		device.launchApplication("com.example.notes", null, false);
		assertTrue(device.isAppRunning("com.example.notes"));

		assertTrue(device.uninstall("com.example.notes", false, true, false, false));
		assertFalse(device.isPackageInstalled("com.example.notes", true));
		// Uninstalling also stops the app.
		assertFalse(device.isAppRunning("com.example.notes"));
	}
}
