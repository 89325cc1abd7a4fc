package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

class AndroidDeviceCommandsTest {

	@Test
	void clickAndTextGoThroughTheInjectorToTheDevice(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidcommandstest");
		AdbStandIn adb = AdbStandInFixture.start();
		adb.add(new StandInDevice("commands-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "commands-1") != null && find(bridge, "commands-1").isOnline()));
		String programDir = AdbStandInFixture.useAdbClient(settings);
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "commands-1"));
		try {
			device.performSwipe(null, 0, 100, 200, 1, false, 10);
			device.getAutomationInjector().setTargetHost("hello");
			String log = device.runShellCommand("logcat -d");
			assertTrue(log.contains("touchDown 100 200"), log);
			assertTrue(log.contains("touchUp 100 200"), log);
			assertTrue(log.contains("text hello"), log);
			assertTrue(device.getScreen(false).getImage().getWidth() > 0);
			// the dump shows the typed text in the stand-in's edit field
			assertTrue(ElementFinder.getInstance().findArray("//*[@text='hello']", device.getDump(), false, true).length == 1);
		} finally {
			device.close();
			System.setProperty("user.dir", programDir);
		}
	}
}
