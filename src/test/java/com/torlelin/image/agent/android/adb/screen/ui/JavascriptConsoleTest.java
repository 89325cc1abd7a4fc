package com.torlelin.image.agent.android.adb.screen.ui;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.actions.DeviceActions;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** The device window's "Open Javascript Console": the console opens on the device and runs a line in its web view (under xvfb-run). */
@Timeout(60)
class JavascriptConsoleTest {

	@Test
	void theConsoleRunsALineOnTheDeviceAndShowsTheAnswer(@TempDir File settings) throws Exception {
		// Point the temporary directory at this test's folder first, so anything the application
		// writes there stays inside it.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("jsconsoletest");
		// The licence is set and validated before the drivers are registered and the device is
		// opened.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseManager3.getCurrentLicense().validateLicense(false);
		DeviceDriverRegistry.registerDrivers();
		AdbStandInFixture.start().add(new StandInDevice("console-1", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:console-1", "127.0.0.1:5037") != null));
		// The returned directory is put back as user.dir in the finally block.
		String programDir = AdbStandInFixture.useAdbClient(settings);
		Device device = DeviceManager.getInstance().getOrCreateDevice("adb:console-1");
		try {
			assertTrue(DeviceActions.openDevice(device.getDeviceInfo().getName(), null, false));
			DumpToolBar window = (DumpToolBar) device.getScreenState();
			// Swing actions must run on the event thread; invokeAndWait also makes the console
			// exist before the frames are searched.
			SwingUtilities.invokeAndWait(() -> new OpenJsConsoleAction(window.screenView)
					.actionPerformed(new ActionEvent(window.screenView, ActionEvent.ACTION_PERFORMED, "Open Javascript Console")));
			// get() fails the test if no showing frame has this title.
			JFrame console = (JFrame) Arrays.stream(Frame.getFrames())
					.filter(f -> f.isShowing() && f.getTitle().startsWith("JavaScript Console")).findFirst().get();
			// The first text area takes the input and the second shows the answer.
			List<JTextArea> areas = DialogFixture.showing(console, JTextArea.class);
			SwingUtilities.invokeAndWait(() -> {
				areas.get(0).setText("1 + 1");
				DialogFixture.showing(console, JButton.class).get(0).doClick();
			});
			// the stand-in's screen has no web view, so the device answers with the code's error
			assertTrue(waitFor(() -> !areas.get(1).getText().isEmpty()));
			// The exact reply, including the leading "! " and the trailing newline.
			assertEquals("! The web browser wasn't initialized, please use WebLaunch.\n", areas.get(1).getText());
		} finally {
			// The device is closed before the manager forgets it.
			device.close();
			DeviceManager.getInstance().removeDevice(device);
			System.setProperty("user.dir", programDir);
		}
	}
}
