package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

/**
 * The registry follows the adb server: an online device is Ready, one the server drops goes Offline,
 * one that comes back unauthorized is Unauthorized until it is authorized.
 */
@Timeout(60)
class AndroidRegistryTest {

	@Test
	void theDeviceFollowsWhatTheAdbServerReports(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidregistrytest");
		AdbStandIn adb = AdbStandInFixture.start();
		StandInDevice standIn = new StandInDevice("registry-2", 480, 800);
		adb.add(standIn);
		// Stays null until useAdbClient runs, so finally restores user.dir only when it was
		// changed.
		String programDir = null;
		DeviceManager manager = DeviceManager.getInstance();

		// Unlike the fixture, the registry makes the device itself from the scheme and serial.
		Device device = manager.getOrCreateDevice("adb:registry-2");
		try {
			assertEquals(DeviceStatus.Ready, device.getStatus());
			// A serial the server does not list gives null, not a placeholder device.
			assertNull(manager.getOrCreateDevice("adb:not-attached"));

			adb.remove("registry-2");
			assertTrue(waitFor(() -> device.getStatus() == DeviceStatus.Offline), String.valueOf(device.getStatus()));

			// back, but not authorized: the registry asks `adb devices` (the project's adb executable)
			programDir = AdbStandInFixture.useAdbClient(settings);
			adb.add(standIn);
			adb.setState("registry-2", "unauthorized");
			assertTrue(waitFor(() -> device.getStatus() == DeviceStatus.Unauthorized), String.valueOf(device.getStatus()));

			adb.setState("registry-2", "device");
			// Ready alone is not enough: isOnline checks that the handler has rebound to the new
			// connection.
			assertTrue(waitFor(() -> device.getStatus() == DeviceStatus.Ready && device.isOnline()), String.valueOf(device.getStatus()));
			// the device works through the adb device object of its new connection
			assertTrue(((BaseDevice2) device).getAutomationInjector() != null);
		} finally {
			// DeviceManager is a singleton, so the device is removed to keep it out of later tests
			// in the JVM.
			manager.removeDevice(device);
			if (programDir != null)
				System.setProperty("user.dir", programDir);
		}
	}
}
