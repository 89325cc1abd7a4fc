package com.torlelin.image.deviceactions;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** Mouse on a device window turned into device actions that touch the device. */
class InputActionBuilderTest {

	@Test
	void pressAndReleaseOnTheWindowTouchTheDevice(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("deviceactionstest");
		AdbStandInFixture.start().add(new StandInDevice("actions-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "actions-1") != null && find(bridge, "actions-1").isOnline()));
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "actions-1"));
		try {
			device.getAutomationInjector(); // started as the device window opens
			JPanel window = new JPanel();
			long now = System.currentTimeMillis();
			MouseEvent press = new MouseEvent(window, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 120, 240, 1,
					false, MouseEvent.BUTTON1);
			MouseEvent release = new MouseEvent(window, MouseEvent.MOUSE_RELEASED, now + 80, 0, 120, 240, 1, false,
					MouseEvent.BUTTON1);
			assertTrue(new InputActionBuilder(device, press).setPoint(new Point(120, 240)).execute() >= 0);
			assertTrue(new InputActionBuilder(device, release).setPoint(new Point(120, 240)).execute() >= 0);
			assertTrue(waitFor(() -> device.runShellCommand("logcat -d").contains("touchUp 120 240")));
			assertTrue(device.runShellCommand("logcat -d").contains("touchDown 120 240"));
			// a right-button press does not reach the device
			MouseEvent right = new MouseEvent(window, MouseEvent.MOUSE_PRESSED, now + 200, InputEvent.BUTTON3_DOWN_MASK, 10, 20, 1,
					false, MouseEvent.BUTTON3);
			new InputActionBuilder(device, right).setPoint(new Point(10, 20)).execute();
			Thread.sleep(500L);
			assertEquals(-1, device.runShellCommand("logcat -d").indexOf("touchDown 10 20"));
		} finally {
			device.close();
		}
	}
}
