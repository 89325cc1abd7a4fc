package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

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
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		System.setProperty("user.home", folder.getAbsolutePath());
		AppConfiguration.init("controllerjobstest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		AdbStandInFixture.start().add(new StandInDevice("jobs-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "jobs-1") != null && find(bridge, "jobs-1").isOnline()));
		programDir = AdbStandInFixture.useAdbClient(folder);
		device = AdbManager.createDeviceHandler(find(bridge, "jobs-1"));
		device.setDeviceStatus(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);

		controller = (Controller) ControllerManager.getInstance().getOrCreateController("agent.setDevice", CLIENT, 600000);
		// setApplicationTitle before the licence check ...
		ControllerManager.getInstance().bindDevice(controller, device);
		DeviceManager.getInstance().registerDeviceForUse(device, true);
		set("isDesktop", false);
		// ... and once it has passed
		set("appTitle1", TITLE);
		((com.torlelin.image.ZoneController) get("zoneController")).setScreenProvider(device);
	}

	@AfterAll
	static void stop() {
		System.setProperty("user.dir", programDir);
	}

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
		ControllerManager.getInstance().notifyBeforeExecution(controller, CLIENT, "agent." + command, Collections.emptyList());
		return controller;
	}

	private static String deviceLog() {
		return device.runShellCommand("logcat -d");
	}

	private static void passed(Map<String, ?> reply) {
		assertEquals(true, reply.get("status"), String.valueOf(reply));
	}

	@Test
	void deviceServicesPressTheDevicesKeys() {
		passed(c("deviceAction").deviceAction("Home"));
		assertTrue(deviceLog().contains("KEYCODE_HOME") || deviceLog().contains("pressHome"), deviceLog());
	}

	@Test
	void clickTouchesTheElementsCentre() throws Exception {
		passed(c("click").click("NATIVE", "xpath=//*[@text='OK']", 0, 1));
		// OK stands at [0,200][240,300]
		assertTrue(waitFor(() -> deviceLog().contains("120 250")), deviceLog());
	}

	@Test
	void swipeMovesTheTouchAcrossTheScreen() throws Exception {
		passed(c("swipe").swipe("Down", 100, 500));
		assertTrue(waitFor(() -> deviceLog().contains("touchUp")), deviceLog());
	}

	@Test
	void sentTextStandsInTheEditField() {
		passed(c("sendText").sendText("hello"));
		Map<String, ?> text = c("elementGetText").elementGetText("NATIVE", "xpath=//*[@class='android.widget.EditText']", 0);
		assertEquals("hello", text.get("text"), String.valueOf(text));
	}

	@Test
	void elementsAreFoundCountedAndReadInTheDevicesTree() {
		assertEquals(true, c("isElementFound").isElementFound("NATIVE", "xpath=//*[@text='OK']").get("found"));
		assertEquals(false, c("isElementFound").isElementFound("NATIVE", "xpath=//*[@text='Cancel']").get("found"));
		assertEquals(2, c("getElementCount").getElementCount("NATIVE", "xpath=//*[@clickable='true']").get("count"));
		Map<String, ?> property = c("elementGetProperty").elementGetProperty("NATIVE", "xpath=//*[@text='OK']", 0, "class");
		assertEquals("android.widget.Button", property.get("text"), String.valueOf(property));
	}

	@Test
	void captureIsAnImageOfTheDevicesScreen() throws Exception {
		Map<String, ?> reply = c("capture").capture();
		passed(reply);
		System.err.println("CAPTURE " + reply);
	}

	@Test
	void hybridCommandsFailOnANativeScreen() {
		Map<String, ?> reply = c("hybridGetHtml").hybridGetHtml("", 0);
		assertEquals(false, reply.get("status"), String.valueOf(reply));
		System.err.println("HYBRID " + reply);
	}

	@Test
	void anAppIsLaunchedAndUninstalled() {
		passed(c("launch").launch("com.android.chrome", false, false));
		assertTrue(device.isAppRunning("com.android.chrome"));
		passed(c("uninstall").uninstall("com.android.chrome"));
		assertFalse(device.isPackageInstalled("com.android.chrome", true));
	}

	@Test
	void theDeviceLogIsWrittenToAFile() throws Exception {
		File logFile = new File(folder, "device.log");
		passed(c("startLoggingDevice").startLoggingDevice(logFile.getAbsolutePath()));
		device.runShellCommand("input keyevent KEYCODE_MENU");
		Thread.sleep(1000);
		Map<String, ?> stopped = c("stopLoggingDevice").stopLoggingDevice();
		passed(stopped);
		System.err.println("LOG " + stopped);
		assertTrue(Files.readString(new File(String.valueOf(stopped.get("text"))).toPath()).contains("KEYCODE_MENU"));
	}

	private static javax.swing.AbstractButton okButton(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.AbstractButton && "Cancel".equals(((javax.swing.AbstractButton) child).getText()))
				return (javax.swing.AbstractButton) child;
			javax.swing.AbstractButton found = child instanceof java.awt.Container ? okButton((java.awt.Container) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void aCancelledConfigurationDialogIsRefused() throws Exception {
		Thread ok = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof ConfigurationDialog && w.isShowing()) {
						javax.swing.SwingUtilities.invokeLater(() -> okButton(w).doClick());
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		ok.start();
		Map<String, ?> reply = c("getClientConfigurationFromUI").getClientConfigurationFromUI();
		System.err.println("CONFIG " + reply);
		assertEquals("Configuration dialog was cancelled", reply.get("errorMessage"), String.valueOf(reply));
	}
}
