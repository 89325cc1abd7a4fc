package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * The local bridge is made through the program's own adb executable (ddmlib runs `version`, then `start-server`),
 * and made again after the program kills the adb server.
 */
@Timeout(60)
class AdbManagerTest {

	@Test
	void theProgramsAdbBringsUpTheLocalBridge(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("adbmanagertest");
		AdbStandInFixture.start().add(new StandInDevice("adbpath-1", 480, 800));
		String programDir = AdbStandInFixture.useAdbClient(settings);
		try {
			AdbManager.getInstance();
			assertTrue(waitFor(() -> listed("adbpath-1")));
			// the program kills the adb server; ddmlib's start-server through the same adb starts the stand-in
			// server again (its own device), in a background process that the next kill ends
			DeviceConnectivityWatchDog.killAdbServer();
			assertTrue(waitFor(() -> listed("standin-0001")));
			DeviceConnectivityWatchDog.killAdbServer();
		} finally {
			System.setProperty("user.dir", programDir);
		}
	}

	private static boolean listed(String serial) {
		return DeviceManager.getInstance().listAvailableDevices(false, false).stream()
				.anyMatch(d -> d.getDeviceInfo().getSerialNumber().equals(serial));
	}
}
