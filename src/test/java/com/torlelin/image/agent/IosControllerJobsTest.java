package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.NativeDeviceLibraryFixture;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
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

/**
 * The Controller's jobs on a USB iOS app device, behind the licence check: the program lists the phone that usbmuxd
 * (its stand-in, shared with the native device library's stand-in) reports and makes its device from the name
 * "ios_app:SERIAL"; the client's Controller gets it as setApplicationTitle sets it once enforceLicense has passed
 * (see ControllerJobsTest), and each command runs as the server runs it.
 */
@Timeout(60)
class IosControllerJobsTest {
	private static final String CLIENT = "clientID:Java:version=1.0:iosjobs";
	private static final String SERIAL = "00008030JOBS01";
	@TempDir
	static File folder;
	private static NativeDeviceLibraryFixture phone;
	private static Controller controller;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		AppConfiguration.init("ioscontrollerjobstest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		phone = new NativeDeviceLibraryFixture(folder, SERIAL);
		MuxEndpoint.DEFAULT_PORT = phone.usbmuxdPort;
		for (int i = 0; i < 100 && IosDeviceRegistry.getInstance().findDeviceBySerial(SERIAL) == null; i++)
			Thread.sleep(100);
		Device device = DeviceManager.getInstance().getOrCreateDevice("ios_app:" + SERIAL);

		controller = (Controller) ControllerManager.getInstance().getOrCreateController("agent.setDevice", CLIENT, 600000);
		ControllerManager.getInstance().bindDevice(controller, device);
		DeviceManager.getInstance().registerDeviceForUse(device, true);
		Field title = Controller.class.getDeclaredField("appTitle1");
		title.setAccessible(true);
		title.set(controller, "ios_app:" + SERIAL);
	}

	@AfterAll
	static void stop() throws Exception {
		phone.stop();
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
}
