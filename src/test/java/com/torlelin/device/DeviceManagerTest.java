package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;

import imagestudio.actions.TableActions;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;
import stubs.ios.usbmuxd.UsbmuxdServer;

/** The device registry: devices of the adb and usbmuxd stand-ins listed and removed, saved aliases, unknown schemes. */
class DeviceManagerTest {
	private static UsbmuxdServer mux;

	@BeforeAll
	static void start(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicemanagertest");
		mux = new UsbmuxdServer(0);
		// Port 0 gives a free port. DEFAULT_PORT is static and must be set before the iOS registry
		// first connects.
		MuxEndpoint.DEFAULT_PORT = mux.start(); // the registry's start connects to the local usbmuxd here
		AdbStandInFixture.start().add(new StandInDevice("registry-5", 480, 800));
		// Every test here relies on registry-5 being attached before it runs.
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
			// A second lookup of the same name returns the same instance, not a new device.
			assertSame(device, manager.getOrCreateDevice("adb:registry-5"));
		} finally {
			manager.removeDevice(device);
		}
		assertFalse(manager.getDevices().contains(device));
		assertNull(manager.getDeviceBySerial("registry-5"));
	}

	@Test
	void theDeviceTableShowsADeviceWhoseStatusCameBeforeIt() throws Exception {
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// Collects exceptions thrown on the event thread, which would otherwise only be printed.
		// It is reset in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		JTable[] table = new JTable[1];
		Device[] device = new Device[1];
		// the main window's device table; the device's status and its entry reach it while the event thread is busy
		SwingUtilities.invokeAndWait(() -> {
			table[0] = TableActions.getInstance().getDeviceTable();
			device[0] = DeviceManager.getInstance().getOrCreateDevice("adb:registry-5");
		});
		try {
			// An empty task runs after everything the first block queued, so the table is read
			// only once those updates are done.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(List.of(), errors);
			// Exactly one row means every other test must remove the devices it adds.
			assertEquals(1, table[0].getRowCount());
			// Column 2 holds the serial.
			assertEquals("registry-5", table[0].getValueAt(0, 2));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
			DeviceManager.getInstance().removeDevice(device[0]);
		}
	}

	@Test
	void savedAliasNamesTheDeviceItStandsFor() throws Exception {
		AdbStandInFixture.start().add(new StandInDevice("registry-3", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:registry-3", "127.0.0.1:5037") != null));
		// A property alias.<name>.sn maps a name to a serial. The device keeps the alias as its
		// name and the mapped serial as its serial.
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
	void iosAndWindowsPhoneNamesCreateTheirDevices() throws Exception {
		DeviceManager manager = DeviceManager.getInstance();
		mux.attach("00008030AAAA");
		mux.attach("00008030BBBB");
		assertTrue(waitFor(() -> IosDeviceRegistry.getInstance().findDeviceBySerial("00008030BBBB") != null));
		AppConfiguration.getInstance().setProperty("alias.wp-lab.sn", "WP-7");
		Device safari = manager.getOrCreateDevice("ios:00008030AAAA");
		Device app = manager.getOrCreateDevice("ios_app:00008030BBBB");
		// A wp device is made from the alias alone, with no attached device behind it.
		Device wp = manager.getOrCreateDevice("wp:wp-lab");
		try {
			assertEquals(DeviceType.IOS, safari.getDeviceType());
			assertEquals(DeviceType.IOS_APP, app.getDeviceType());
			assertEquals("WP-7", wp.getDeviceInfo().getSerialNumber());
			assertTrue(manager.getDevices().containsAll(List.of(safari, app, wp)));
			// Lookup by serial ignores case: the lower-case serial finds the device attached in
			// upper case.
			assertSame(app, manager.getDeviceBySerial("00008030bbbb"));
		} finally {
			manager.removeDevice(safari);
			manager.removeDevice(app);
			manager.removeDevice(wp);
		}
		assertNull(manager.getDeviceBySerial("00008030AAAA"));
		// An iOS serial that usbmuxd has not attached gives null.
		assertNull(manager.getOrCreateDevice("ios:00008030CCCC"));
	}

	@Test
	void unknownSchemesAreRefused() {
		DeviceManager manager = DeviceManager.getInstance();
		assertThrows(RuntimeException.class, () -> manager.getOrCreateDevice("phone:1"));
	}
}
