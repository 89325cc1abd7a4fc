/*
 * Runs Controller commands against one adb device that AdbStandInFixture prepares in a JUnit temp
 * folder. start() points the temp and home directories at that folder, sets a PadlockLicense and
 * gets the Controller for CLIENT from ControllerManager. It then binds and registers the device,
 * writes isDesktop, appTitle, deviceGenericInfo and the zone controller's screen provider through
 * reflection, and calls the private winActivate, which must return true. Each test reaches the
 * Controller through c(command), so notifyBeforeExecution runs before every command, and checks
 * the reply map or the device's logcat. All tests share this one Controller and device, so what
 * one test leaves on the device can be seen by the next.
 */
package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.ZoneController;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;


/**
 * The Controller's job groups on the adb stand-in device, behind the licence check: choosing an Android device
 * through the Controller meets the check, which refuses here (WebServerAgentTest), so the client's Controller
 * (as ControllerManager creates it) gets the device as setApplicationTitle sets it once enforceLicense has passed,
 * and each command runs as the server runs it (ControllerManager.notifyBeforeExecution first).
 */
@Timeout(60)
class ControllerJobsTest {
	private static final String CLIENT = "clientID:Java:version=1.0:jobs";
	private static final String TITLE = "adb:jobs-1";
	@TempDir
	static File folder;
	private static String programDir;
	private static BaseDevice2 device;
	private static Controller controller;

	@BeforeAll
	static void start() throws Exception {
		// Both properties point at the temp folder, so anything the configuration and the
		// Controller write under the temp or home directory stays inside it.
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		System.setProperty("user.home", folder.getAbsolutePath());
		AppConfiguration.init("controllerjobstest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// programDir keeps user.dir as it is at start, and stop() sets it back to that value.
		programDir = System.getProperty("user.dir");
		device = AdbStandInFixture.readyDevice(folder, "jobs-1");

		// The Controller is asked for under the "agent.setDevice" command name and the client id
		// CLIENT, the same id c() passes on every call.
		controller = (Controller) ControllerManager.getInstance().getOrCreateController("agent.setDevice", CLIENT, 600000);
		// setApplicationTitle before the licence check ...
		ControllerManager.getInstance().bindDevice(controller, device);
		DeviceManager.getInstance().registerDeviceForUse(device, true);
		set("isDesktop", false);
		// ... and once it has passed
		set("appTitle", TITLE);
		set("deviceGenericInfo", DeviceInfoProvider.getInstance().getGenericInfo(device));
		((ZoneController) get("zoneController")).setScreenProvider(device);
		// winActivate is private and takes a CommandResult2, so it is looked up and made
		// accessible through reflection; start() fails unless it returns true.
		Method winActivate = Controller.class.getDeclaredMethod("winActivate", CommandResult2.class);
		winActivate.setAccessible(true);
		assertEquals(true, winActivate.invoke(controller, new CommandResult2()));
	}

	@AfterAll
	static void stop() {
		// device is null if readyDevice threw, so closing it is guarded.
		if (device != null)
			device.close();
		System.setProperty("user.dir", programDir);
	}

	/**
	 * set and get reach Controller's private fields by name; a field that does not exist makes
	 * them throw NoSuchFieldException, which fails start().
	 */
	private static void set(String field, Object value) throws Exception {
		Field f = Controller.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(controller, value);
	}

	private static Object get(String field) throws Exception {
		Field f = Controller.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(controller);
	}

	/** The session's Controller, made ready for the command as the server does before each call. */
	private static Controller c(String command) {
		// The command name gets the "agent." prefix and no arguments, and goes through
		// notifyBeforeExecution before the Controller is handed back.
		ControllerManager.getInstance().notifyBeforeExecution(controller, CLIENT, "agent." + command, Collections.emptyList());
		return controller;
	}

	private static String deviceLog() {
		return device.runShellCommand("logcat -d");
	}

	/**
	 * A reply passes only when "status" is Boolean true; the whole map becomes the failure
	 * message.
	 */
	private static void passed(Map<String, ?> reply) {
		assertEquals(true, reply.get("status"), String.valueOf(reply));
	}

	@Test
	void deviceServicesPressTheDevicesKeys() {
		passed(c("deviceAction").deviceAction("Home"));
		// The Home action must show up in logcat as the key event KEYCODE_HOME.
		assertTrue(deviceLog().contains("keyevent KEYCODE_HOME"), deviceLog());
	}

	@Test
	void clickTouchesTheElementsCentre() throws Exception {
		passed(c("click").click("NATIVE", "xpath=//*[@text='OK']", 0, 1));
		// OK stands at [0,200][240,300]
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 120 250") && deviceLog().contains("touchUp 120 250")), deviceLog());
	}

	@Test
	void swipeMovesTheTouchAlongTheScreen() throws Exception {
		// logcat is cleared first, so the first touchDown and touchUp found below belong to this
		// swipe.
		device.runShellCommand("logcat -c");
		passed(c("swipe").swipe("Down", 100, 500));
		assertTrue(waitFor(() -> deviceLog().contains("touchUp")), deviceLog());
		Matcher down = Pattern.compile("touchDown (\\d+) (\\d+)").matcher(deviceLog());
		Matcher up = Pattern.compile("touchUp (\\d+) (\\d+)").matcher(deviceLog());
		assertTrue(down.find() && up.find(), deviceLog());
		// The swipe must keep the same x and change y between the touch down and the touch up, for
		// example from y 250 to y 750.
		assertEquals(down.group(1), up.group(1), deviceLog());
		assertTrue(Integer.parseInt(down.group(2)) != Integer.parseInt(up.group(2)), deviceLog());
	}

	@Test
	void sentTextStandsInTheEditField() throws Exception {
		passed(c("sendText").sendText("hello"));
		// Reading the EditText back checks that sendText put "hello" in the field.
		Map<String, ?> text = c("elementGetText").elementGetText("NATIVE", "xpath=//*[@class='android.widget.EditText']", 0);
		assertEquals("hello", text.get("text"), String.valueOf(text));
		// a {key} token is a key, not text
		passed(c("sendText").sendText("{enter}"));
		assertTrue(waitFor(() -> deviceLog().contains("pressEnter")), deviceLog());
		// The literal "{enter}" must never reach the log as text.
		assertFalse(deviceLog().contains("{enter}"), deviceLog());
	}

	@Test
	void elementsAreFoundCountedAndReadInTheDevicesTree() {
		assertEquals(true, c("isElementFound").isElementFound("NATIVE", "xpath=//*[@text='OK']").get("found"));
		assertEquals(false, c("isElementFound").isElementFound("NATIVE", "xpath=//*[@text='Cancel']").get("found"));
		// Exactly two elements in the device's tree have clickable set to true.
		assertEquals(2, c("getElementCount").getElementCount("NATIVE", "xpath=//*[@clickable='true']").get("count"));
		Map<String, ?> property = c("elementGetProperty").elementGetProperty("NATIVE", "xpath=//*[@text='OK']", 0, "class");
		// The asked property comes back under the reply's "text" key.
		assertEquals("android.widget.Button", property.get("text"), String.valueOf(property));
	}

	@Test
	void captureIsAnImageOfTheDevicesScreen() throws Exception {
		Map<String, ?> reply = c("capture").capture();
		passed(reply);
		// the saved image is the screen scaled to the report's image width (img.width x img.height)
		assertEquals("480", reply.get("screen.width"), String.valueOf(reply));
		assertEquals("800", reply.get("screen.height"));
		// The file is read inside waitFor because ImageIO.read may return null or throw until the
		// file is complete; both count as not ready yet.
		File saved = new File(String.valueOf(reply.get("outFile")));
		BufferedImage[] image = new BufferedImage[1];
		assertTrue(waitFor(() -> {
			try {
				return (image[0] = ImageIO.read(saved)) != null;
			} catch (Exception e) {
				return false;
			}
		}));
		// The saved image's size must match img.width and img.height, which the reply holds as
		// strings. For example, a saved image 240 wide must be 800 * 240 / 480 = 400 high, within
		// one pixel.
		assertEquals(reply.get("img.width"), String.valueOf(image[0].getWidth()));
		assertEquals(reply.get("img.height"), String.valueOf(image[0].getHeight()));
		// shrunk to the report's width, the screen keeps its proportions
		assertEquals(800 * image[0].getWidth() / 480, image[0].getHeight(), 1);
	}

	@Test
	void monitoringWritesTheRunningAppsSamplesToTheCsv() throws Exception {
		// the device is open, as the studio's Open Device opens it (its drivers registered as the start does)
		DeviceDriverRegistry.registerDrivers();
		// Registering the drivers and checking the connection open the device before monitoring
		// starts.
		assertTrue(device.checkConnection());
		// Two monitors are started: the launcher package itself and the same package with
		// ":battery".
		passed(c("startMonitor").startMonitor("com.android.launcher"));
		passed(c("startMonitor").startMonitor("com.android.launcher:battery"));
		File csv = new File(folder, "monitors.csv");
		// the app's energy block: its name, the header and a sample
		assertTrue(waitFor(() -> String.valueOf(c("getMonitorsData").getMonitorsData(csv.getPath()).get("text"))
				.matches("(?s).*com.android.launcher\ntimestamp,[^\n]*\n\\d+,.*")));
		String data = Files.readString(csv.toPath());
		// the device's samples (after its name and the header): the launcher's memory as ps shows it
		String[] lines = data.split("\n");
		// lines[0] is the app's name and lines[1] the header; the memory column is found by name,
		// so if it is missing indexOf gives -1 and the lookup in lines[2] throws.
		int column = Arrays.asList(lines[1].split(",")).indexOf("memory-com.android.launcher");
		assertEquals("100.0", lines[2].split(",")[column], data);
	}

	@Test
	void anOpenDeviceInPortraitReadsPortrait() {
		// the screen is shown, as Open Device shows it; the stand-in's display is not rotated
		DeviceDriverRegistry.registerDrivers();
		assertTrue(device.checkConnection());
		// With the drivers registered and the device open, the orientation property must read
		// "Portrait".
		assertEquals("Portrait", c("getDeviceProperty").getDeviceProperty("orientation").get("text"));
	}

	@Test
	void theDeviceVersionIsTheAndroidRelease() {
		// The device.version property must be "7.0".
		assertEquals("7.0", c("getDeviceProperty").getDeviceProperty("device.version").get("text"));
	}

	@Test
	void hybridCommandsFailOnANativeScreen() {
		Map<String, ?> reply = c("hybridGetHtml").hybridGetHtml("", 0);
		// On a native screen the hybrid command must fail with status false, not throw.
		assertEquals(false, reply.get("status"), String.valueOf(reply));
		assertTrue(String.valueOf(reply.get("errorMessage")).endsWith("is not supported on this device"), String.valueOf(reply));
	}

	@Test
	void anAppIsLaunchedAndUninstalled() {
		passed(c("launch").launch("com.android.chrome", false, false));
		// The launched app must be running, and after the uninstall its package must no longer be
		// installed.
		assertTrue(device.isAppRunning("com.android.chrome"));
		passed(c("uninstall").uninstall("com.android.chrome"));
		assertFalse(device.isPackageInstalled("com.android.chrome", true));
	}

	@Test
	void theDeviceLogIsWrittenToAFileUntilStopped() throws Exception {
		// The KEYCODE_MENU event is sent before logging starts, yet the written file must still
		// contain it, along with the stop marker.
		device.runShellCommand("input keyevent KEYCODE_MENU");
		File logFile = new File(folder, "device.log");
		passed(c("startLoggingDevice").startLoggingDevice(logFile.getAbsolutePath()));
		// Two seconds give the logger time to write before it is stopped.
		Thread.sleep(2000L);
		Map<String, ?> stopped = c("stopLoggingDevice").stopLoggingDevice();
		// stopLoggingDevice must return the log file's absolute path as "text".
		assertEquals(logFile.getAbsolutePath(), stopped.get("text"), String.valueOf(stopped));
		String written = Files.readString(logFile.toPath());
		assertTrue(written.contains("keyevent KEYCODE_MENU") && written.contains("End Log: Stop logging device"), written);
	}

	@Test
	void theDevicesScreenIsRecordedToAVideo() throws Exception {
		// each recording in a row waits for its own video
		for (int i = 0; i < 3; i++) {
			// Three recordings in a row, each about 1.5 seconds long, must each give a separate,
			// complete video.
			passed(c("startVideoRecord").startVideoRecord());
			Thread.sleep(1500L);
			Map<String, ?> stopped = c("stopVideoRecord").stopVideoRecord();
			passed(stopped);
			File video = new File(String.valueOf(stopped.get("text")));
			assertTrue(video.isFile() && video.length() > 0, String.valueOf(stopped));
			// the recording has ended: the file no longer grows and plays back frame by frame
			long length = video.length();
			Thread.sleep(1000L);
			// The file's length must not change over one more second, which shows the recording
			// has ended.
			assertEquals(length, video.length());
			IMediaReader reader = ToolFactory.makeReader(video.getAbsolutePath());
			// IMediaReader.readPacket returns null when a packet was read without error, so the
			// video must decode.
			assertEquals(null, reader.readPacket());
		}
	}

	/**
	 * Searches the container tree depth first for an AbstractButton whose text equals the given
	 * text exactly; it returns the first one found, or null.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void aCancelledConfigurationDialogIsRefused() throws Exception {
		// the user cancels the dialog that ImageStudioBridge shows for the client
		Thread user = new Thread(() -> {
			// Checks up to 100 times, 100 ms apart (about ten seconds), for a showing
			// ConfigurationDialog, and clicks its Cancel button on the event dispatch thread
			// through invokeLater.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof ConfigurationDialog && w.isShowing()) {
						SwingUtilities.invokeLater(() -> button(w, "Cancel").doClick());
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		user.start();
		// Runs on the test thread while the user thread cancels the dialog; the reply's
		// errorMessage must end with the cancellation text.
		Map<String, ?> reply = c("getClientConfigurationFromUI").getClientConfigurationFromUI();
		assertTrue(String.valueOf(reply.get("errorMessage")).endsWith("Configuration dialog was cancelled"), String.valueOf(reply));
	}
}
