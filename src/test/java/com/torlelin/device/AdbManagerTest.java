package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** The local bridge is made through the program's own adb executable (ddmlib runs `version`, then `start-server`). */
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
			assertTrue(waitFor(() -> DeviceManager.getInstance().listAvailableDevices(false, false).stream()
					.anyMatch(d -> d.getDeviceInfo().getSerialNumber().equals("adbpath-1"))));
		} finally {
			System.setProperty("user.dir", programDir);
		}
	}
}
