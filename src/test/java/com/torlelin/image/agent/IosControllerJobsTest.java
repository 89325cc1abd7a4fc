package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.NativeDeviceLibraryFixture;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.lockdown.LockdownServer;
import stubs.ios.xctest.XcTestAgentServer;

/**
 * The Controller's jobs on a USB iOS app device, behind the licence check (the start's device drivers registered):
 * the program lists the phone that usbmuxd (its stand-in, shared with the native device library's stand-in) reports,
 * with its lockdown and XCTest agent stand-ins, and makes its device from the name "ios_app:SERIAL"; the client's
 * Controller gets it as setApplicationTitle sets it once enforceLicense has passed (see ControllerJobsTest), and each
 * command runs as the server runs it.
 */
@Timeout(60)
class IosControllerJobsTest {
	private static final String CLIENT = "clientID:Java:version=1.0:iosjobs";
	private static final String SERIAL = "00008030JOBS01";
	@TempDir
	static File folder;
	private static NativeDeviceLibraryFixture phone;
	private static Controller controller;
	private static XcTestAgentServer agent;

	@BeforeAll
	static void start() throws Exception {
		// Set before init, so the settings go to the temp folder.
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		AppConfiguration.init("ioscontrollerjobstest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Drivers are registered before the "ios_app:" name is looked up.
		DeviceDriverRegistry.registerDrivers();
		// the XCTest runner is up on the phone: the automation only connects to it
		System.setProperty("connect.to.palx", "true");
		phone = new NativeDeviceLibraryFixture(folder, SERIAL);
		agent = new XcTestAgentServer(0);
		LockdownServer lockdown = new LockdownServer(0);
		lockdown.properties.put("ProductVersion", "12.1");
		lockdown.properties.put("ProductType", "iPhone10,4");
		phone.phone.services.putAll(Map.of(Port.XCTEST.getPort(), agent.start(), Port.XCTEST_IMAGES.getPort(), agent.startScreen(0),
				Port.LOCKDOWN.getPort(), lockdown.start()));
		MuxEndpoint.DEFAULT_PORT = phone.usbmuxdPort;
		// Waits up to 100 x 100 ms for the registry to list the phone; the loop ends quietly if it
		// never does.
		for (int i = 0; i < 100 && IosDeviceRegistry.getInstance().findDeviceBySerial(SERIAL) == null; i++)
			Thread.sleep(100);
		Device device = DeviceManager.getInstance().getOrCreateDevice("ios_app:" + SERIAL);

		controller = (Controller) ControllerManager.getInstance().getOrCreateController("agent.setDevice", CLIENT, 600000);
		ControllerManager.getInstance().bindDevice(controller, device);
		DeviceManager.getInstance().registerDeviceForUse(device, true);
		// appTitle is private; it is set as setApplicationTitle sets it.
		Field title = Controller.class.getDeclaredField("appTitle");
		title.setAccessible(true);
		title.set(controller, "ios_app:" + SERIAL);
	}

	@AfterAll
	static void stop() throws Exception {
		phone.stop();
		agent.stop();
	}

	private static Controller c(String command) {
		ControllerManager.getInstance().notifyBeforeExecution(controller, CLIENT, "agent." + command, Collections.emptyList());
		return controller;
	}

	private static void passed(Map<String, ?> reply) {
		assertEquals(true, reply.get("status"), String.valueOf(reply));
	}

	@Test
	void anAppIsInstalledListedAndUninstalled() throws Exception {
		File ipa = NativeDeviceLibraryFixture.ipa(folder, "com.example.notes", "Notes");
		passed(c("install").install(ipa.getAbsolutePath(), false));
		Map<String, ?> apps = c("getInstalledApplications").getInstalledApplications();
		passed(apps);
		assertTrue(String.valueOf(apps.get("text")).contains("com.example.notes;"), String.valueOf(apps));
		passed(c("uninstall").uninstall("com.example.notes"));
		assertFalse(String.valueOf(c("getInstalledApplications").getInstalledApplications().get("text")).contains("com.example.notes"));
		// the device's refusal is the command's failure
		assertEquals(false, c("uninstall").uninstall("com.example.notes").get("status"));
	}

	@Test
	void withTheXcTestPathChosenAClickReachesTheXcTestAgent() {
		// without the setting the device connects to an instrumented application or the iOS bridge app, which no stand-in serves
		passed(c("setProperty").setProperty("iosDevice.nonInstrumented", "true"));
		// the click is the session's first device command: it connects the device
		passed(c("click").click("NATIVE", "xpath=//*[@label='OK']", 0, 1));
		// OK stands at (140, 300), 100 x 44
		assertTrue(agent.getReceived().contains("{\"command\":\"tap\",\"point1\":{\"x\":190,\"y\":322}}"), agent.getReceived().toString());
	}
}
