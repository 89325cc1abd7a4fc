package com.torlelin.image.deviceactions.listeners;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.actions.DeviceActions;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** A click in the Android device window reaches the device at the point shown under the pointer. */
@Timeout(90)
class DeviceMouseListenerTest {

	@Test
	void aClickOnTheWindowTouchesTheDeviceThere(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("mouselistenertest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Unlike the other tests here, this one validates the licence before opening the device
		// window.
		LicenseManager3.getCurrentLicense().validateLicense(false);
		DeviceDriverRegistry.registerDrivers();
		AdbStandInFixture.start().add(new StandInDevice("mouse-1", 480, 1600));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:mouse-1", "127.0.0.1:5037") != null));
		// useAdbClient returns the previous user.dir, which finally puts back.
		String programDir = AdbStandInFixture.useAdbClient(settings);
		BaseDevice2 device = (BaseDevice2) DeviceManager.getInstance().getOrCreateDevice("adb:mouse-1");
		try {
			assertTrue(DeviceActions.openDevice(device.getDeviceInfo().getName(), null, false));
			DumpToolBar frame = (DumpToolBar) device.getScreenState();
			assertTrue(waitFor(() -> frame.screenView.getLastDisplaySize() != null));
			// Display width over device width, for example 0.5 when the 480-pixel screen is shown
			// 240 wide.
			double scale = frame.screenView.getLastDisplaySize().getWidth() / 480;
			// a screen taller than the display is shown scaled down; the OK button spans [0,400][240,600], its centre is hit to a pixel or two
			int x = (int) Math.round(120 * scale), y = (int) Math.round(500 * scale);
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					frame.screenView.dispatchEvent(new MouseEvent(frame.screenView, id, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			});
			// x 117..123 and y 497..503: OK's centre 120,500, give or take three pixels of
			// rounding through the scaling either way.
			assertTrue(waitFor(() -> device.runShellCommand("logcat -d").matches("(?s).*touchDown 1(1[7-9]|2[0-3]) (49[7-9]|50[0-3]).*")),
					device.runShellCommand("logcat -d"));
		} finally {
			device.close();
			// Taken out of the manager's registry as well, so later tests don't find the device.
			DeviceManager.getInstance().removeDevice(device);
			System.setProperty("user.dir", programDir);
		}
	}
}
