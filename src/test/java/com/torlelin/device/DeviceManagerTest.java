package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** The device registry: an Android device of the adb stand-in is created by name, listed and removed. */
class DeviceManagerTest {

	@BeforeAll
	static void start(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicemanagertest");
		AdbStandInFixture.start().add(new StandInDevice("registry-2", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:registry-2", "127.0.0.1:5037") != null));
	}

	@Test
	void adbDeviceIsCreatedListedAndRemoved() {
		DeviceManager manager = DeviceManager.getInstance();
		Device device = manager.getOrCreateDevice("adb:registry-2");
		try {
			assertEquals(DeviceType.ANDROID, device.getDeviceType());
			assertSame(device, manager.getDeviceBySerial("registry-2"));
			assertTrue(manager.getDevices().contains(device));
			assertSame(device, manager.getOrCreateDevice("adb:registry-2"));
		} finally {
			manager.removeDevice(device);
		}
		assertFalse(manager.getDevices().contains(device));
		assertNull(manager.getDeviceBySerial("registry-2"));
	}

	@Test
	void namesOfNoAttachedDeviceAreRefused() {
		DeviceManager manager = DeviceManager.getInstance();
		assertNull(manager.getOrCreateDevice("adb:not-attached"));
		assertThrows(RuntimeException.class, () -> manager.getOrCreateDevice("phone:1"));
	}
}
