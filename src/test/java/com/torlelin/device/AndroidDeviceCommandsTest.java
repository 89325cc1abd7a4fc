package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

class AndroidDeviceCommandsTest {

	@Test
	void clickAndTextGoThroughTheInjectorToTheDevice() throws Exception {
		AdbStandIn adb = AdbStandInFixture.start();
		adb.add(new StandInDevice("commands-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "commands-1") != null && find(bridge, "commands-1").isOnline()));
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "commands-1"));
		try {
			device.performSwipe(null, 0, 100, 200, 1, false, 10);
			device.getAutomationInjector().setTargetHost("hello");
			String log = device.runShellCommand("logcat -d");
			assertTrue(log.contains("touchDown 100 200"), log);
			assertTrue(log.contains("touchUp 100 200"), log);
			assertTrue(log.contains("text hello"), log);
			assertTrue(device.getScreen(false).getImage().getWidth() > 0);
		} finally {
			device.close();
		}
	}
}
