package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * The local bridge is made through the program's own adb executable (ddmlib runs `version`, then `start-server`),
 * and made again after the program kills the adb server; an open device works again on the new server.
 */
@Timeout(60)
class AdbManagerTest {

	/**
	 * The adb server is killed twice, and ddmlib rebuilds the bridge in between, so the same
	 * device object must survive a server it no longer sees.
	 */
	@Test
	void theProgramsAdbBringsUpTheLocalBridge(@TempDir File settings) throws Exception {
		// This is JVM-wide, so every test that calls AppConfiguration.init first points it at its
		// own JUnit folder, which is deleted after the test.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("adbmanagertest");
		AdbStandInFixture.start().add(new StandInDevice("standin-0001", 480, 800));
		// This must come before AdbManager.getInstance, because the bridge is made through the adb
		// script this writes under user.dir.
		String programDir = AdbStandInFixture.useAdbClient(settings);
		try {
			AdbManager.getInstance();
			assertTrue(waitFor(() -> listed("standin-0001")));
			BaseDevice2 device = (BaseDevice2) DeviceManager.getInstance().getOrCreateDevice("adb:standin-0001");
			assertNotNull(device.getDump());
			// the program kills the adb server; ddmlib's start-server through the same adb starts the stand-in
			// server again (a device of the same serial), in a background process that the next kill ends
			DeviceConnectivityWatchDog.killAdbServer();
			// Offline is waited for first, so the later online check cannot pass on the state from
			// before the kill.
			assertTrue(waitFor(() -> device.getStatus() == DeviceStatus.Offline));
			assertTrue(waitFor(device::isOnline));
			// its UIAutomator session starts again on the new server
			assertNotNull(device.getDump());
			DeviceConnectivityWatchDog.killAdbServer();
		} finally {
			// Restores user.dir even on failure, so later tests do not run the script from a
			// deleted folder.
			System.setProperty("user.dir", programDir);
		}
	}

	private static boolean listed(String serial) {
		return DeviceManager.getInstance().listAvailableDevices(false, false).stream()
				.anyMatch(d -> d.getDeviceInfo().getSerialNumber().equals(serial));
	}
}
