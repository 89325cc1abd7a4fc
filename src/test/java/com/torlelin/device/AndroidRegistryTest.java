package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

/** The registry follows the adb server: an online device is Ready, one the server drops goes Offline. */
class AndroidRegistryTest {

	@Test
	void aDeviceTheAdbServerDropsGoesOffline(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidregistrytest");
		AdbStandIn adb = AdbStandInFixture.start();
		adb.add(new StandInDevice("registry-2", 480, 800));
		DeviceManager manager = DeviceManager.getInstance();

		Device device = manager.getOrCreateDevice("adb:registry-2");
		try {
			assertEquals(DeviceStatus.Ready, device.getStatus());
			assertNull(manager.getOrCreateDevice("adb:not-attached"));

			adb.remove("registry-2");
			assertTrue(waitFor(() -> device.getStatus() == DeviceStatus.Offline), String.valueOf(device.getStatus()));
		} finally {
			manager.removeDevice(device);
		}
	}
}
