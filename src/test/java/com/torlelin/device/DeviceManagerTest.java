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

/** The device registry: an Android device of the adb stand-in listed and removed, saved aliases, unknown schemes. */
class DeviceManagerTest {

	@BeforeAll
	static void start(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicemanagertest");
		AdbStandInFixture.start().add(new StandInDevice("registry-5", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:registry-5", "127.0.0.1:5037") != null));
	}

	@Test
	void adbDeviceIsListedAndRemoved() {
		DeviceManager manager = DeviceManager.getInstance();
		Device device = manager.getOrCreateDevice("adb:registry-5");
		try {
			assertEquals(DeviceType.ANDROID, device.getDeviceType());
			assertSame(device, manager.getDeviceBySerial("registry-5"));
			assertTrue(manager.getDevices().contains(device));
		} finally {
			manager.removeDevice(device);
		}
		assertFalse(manager.getDevices().contains(device));
		assertNull(manager.getDeviceBySerial("registry-5"));
	}

	@Test
	void savedAliasNamesTheDeviceItStandsFor() throws Exception {
		AdbStandInFixture.start().add(new StandInDevice("registry-3", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:registry-3", "127.0.0.1:5037") != null));
		AppConfiguration.getInstance().setProperty("alias.lab-phone.sn", "registry-3");
		DeviceManager manager = DeviceManager.getInstance();
		Device device = manager.getOrCreateDevice("adb:lab-phone");
		try {
			assertEquals("registry-3", device.getDeviceInfo().getSerialNumber());
			assertEquals("lab-phone", device.getDeviceInfo().getName());
		} finally {
			manager.removeDevice(device);
		}
	}

	@Test
	void unknownSchemesAreRefused() {
		DeviceManager manager = DeviceManager.getInstance();
		assertThrows(RuntimeException.class, () -> manager.getOrCreateDevice("phone:1"));
	}
}
