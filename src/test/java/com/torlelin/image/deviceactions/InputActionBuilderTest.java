/*
 * Checks that InputActionBuilder turns mouse events on a window into touches on a StubDevice. The
 * device's getTrace returns a proxy InputListener that records each call's name and first two
 * arguments. A second test checks that UninstallApplicationAction hands the package name to the
 * device's isEnabledFor override. Both tests redirect the temp directory and initialise
 * AppConfiguration first.
 */
package com.torlelin.image.deviceactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceType;
import com.torlelin.device.StubDevice;
import com.torlelin.image.deviceactions.actions.UninstallApplicationAction;
import com.torlelin.image.agent.InputListener;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Mouse on a device window turned into device actions that reach the device's input. */
class InputActionBuilderTest {

	@Test
	@Timeout(30)
	void leftPressAndReleaseTouchTheDeviceOthersDoNot(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("deviceactionstest");
		// The list tolerates being appended from a thread other than the test's, which the polling
		// loop below allows for.
		List<String> touches = new CopyOnWriteArrayList<>();
		// Every listener method is recorded as "name x y" and answered with true. A listener
		// method whose return type cannot hold a Boolean would therefore fail with
		// ClassCastException.
		InputListener input = (InputListener) Proxy.newProxyInstance(InputListener.class.getClassLoader(),
				new Class<?>[] { InputListener.class }, (p, m, a) -> {
					touches.add(m.getName() + " " + a[0] + " " + a[1]);
					return true;
				});
		StubDevice device = new StubDevice("actions-1") {
			@Override
			public InputListener getTrace() {
				return input;
			}
		};
		JPanel window = new JPanel();
		long now = System.currentTimeMillis();
		MouseEvent press = new MouseEvent(window, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 120, 240, 1, false,
				MouseEvent.BUTTON1);
		// A right-button press at (10, 20), sent 40 ms after the left press, is expected to cause
		// no touch at all.
		MouseEvent right = new MouseEvent(window, MouseEvent.MOUSE_PRESSED, now + 40, InputEvent.BUTTON3_DOWN_MASK, 10, 20, 1, false,
				MouseEvent.BUTTON3);
		MouseEvent release = new MouseEvent(window, MouseEvent.MOUSE_RELEASED, now + 80, 0, 120, 240, 1, false, MouseEvent.BUTTON1);
		assertTrue(new InputActionBuilder(device, press).setPoint(new Point(120, 240)).execute() >= 0);
		// The right press's result is not checked. Only its absence from the recorded touches
		// matters.
		new InputActionBuilder(device, right).setPoint(new Point(10, 20)).execute();
		assertTrue(new InputActionBuilder(device, release).setPoint(new Point(120, 240)).execute() >= 0);
		// Waits up to about 5 seconds for two touches. The extra 200 ms afterwards gives a stray
		// third touch, such as one from the right press, time to show up before the exact
		// comparison.
		for (int i = 0; i < 50 && touches.size() < 2; i++)
			Thread.sleep(100L);
		Thread.sleep(200L);
		assertEquals(Arrays.asList("onTouchDown 120 240", "onTouchUp 120 240"), touches);
	}

	@Test
	void uninstallActionUninstallsTheAndroidPackage(@TempDir File settings) {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("deviceactionstest");
		List<String> uninstalled = new CopyOnWriteArrayList<>();
		StubDevice device = new StubDevice("actions-2") {
			@Override
			public DeviceType getDeviceType() {
				return DeviceType.ANDROID;
			}

			@Override
			public boolean isEnabledFor(String packageName, boolean removeData) { // the device's uninstall
				uninstalled.add(packageName);
				return true;
			}
		};
		// performAction must succeed and reach the device's uninstall exactly once, with the
		// package name unchanged.
		assertTrue(new UninstallApplicationAction(device, "com.example.notes").performAction());
		assertEquals(Arrays.asList("com.example.notes"), uninstalled);
	}
}
