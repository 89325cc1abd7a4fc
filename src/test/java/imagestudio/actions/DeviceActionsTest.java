package imagestudio.actions;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.recorder.RecordEventType;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.RecordingManager;

import imagestudio.DeviceSelectionDialog;
import imagestudio.panels.PanelRegistry;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * Open Device: the device's window opens, bound to the device and fed by its screen, as the studio
 * behind the licence check does it; a recording then takes the clicks on that window.
 */
class DeviceActionsTest {
	private static Device device;
	private static String name;
	private static String programDir;

	/**
	 * Licence and drivers come first. The device must be seen by adb before getOrCreateDevice is
	 * asked for it. name is what openDevice looks the device up by.
	 */
	@BeforeAll
	static void start(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicewindowtest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseManager3.getCurrentLicense().validateLicense(false);
		DeviceDriverRegistry.registerDrivers();
		AdbStandInFixture.start().add(new StandInDevice("window-1", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:window-1", "127.0.0.1:5037") != null));
		programDir = AdbStandInFixture.useAdbClient(settings);
		device = DeviceManager.getInstance().getOrCreateDevice("adb:window-1");
		name = device.getDeviceInfo().getName();
	}

	/**
	 * Runs once after both tests; each test closes the device window itself in its finally block.
	 */
	@AfterAll
	static void stop() {
		DeviceManager.getInstance().removeDevice(device);
		System.setProperty("user.dir", programDir);
	}

	@Test
	void openDeviceShowsItsWindow() throws Exception {
		try {
			assertTrue(DeviceActions.openDevice(name, null, false));
			ControlWindow window = device.getScreenState();
			assertTrue(window instanceof DumpToolBar);
			assertTrue(window.isVisible());
			assertEquals(name, window.getTitle());
			assertSame(device, PanelRegistry.getInstance().getActiveView().getDevice());
			assertEquals(DeviceStatus.Open, device.getStatus());
			// the device's screen capture reaches the window's screen
			DumpToolBar frame = (DumpToolBar) window;
			assertTrue(waitFor(() -> frame.screenView.getImageSize() != null));
			Dimension size = frame.screenView.getImageSize();
			// Compared as an area so either orientation passes: 480 × 800 = 384000.
			assertEquals(480 * 800, size.width * size.height);
			window.setStatusMessage("Click OK");
			assertTrue(frame.statusBar.getText().contains("Click OK"));
			// the Home button presses Home and wakes the device: {wake} is a key, not typed text
			SwingUtilities.invokeAndWait(() -> {
				// Pressed, released, clicked, in the order a real click arrives, with no modifiers
				// held.
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					frame.homeButton.dispatchEvent(new MouseEvent(frame.homeButton, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			BaseDevice2 android = (BaseDevice2) device;
			assertTrue(waitFor(() -> android.runShellCommand("logcat -d").contains("wakeUp")));
			// The whole logcat text is the failure message.
			assertFalse(android.runShellCommand("logcat -d").contains("{wake}"), android.runShellCommand("logcat -d"));

			// opening again raises the same window
			assertTrue(DeviceActions.openDevice(name, null, false));
			assertSame(window, device.getScreenState());
		} finally {
			// Closed in finally so the other test opens the device from scratch even after a
			// failed assertion.
			device.close();
		}
		// Closing clears the window reference as well as hiding it.
		assertNull(device.getScreenState());
		assertFalse(device.isWindowVisible());
	}

	@Test
	void recordingTakesTheClicksOnTheWindow() throws Exception {
		try {
			assertTrue(DeviceActions.openDevice(name, null, false));
			DumpToolBar frame = (DumpToolBar) device.getScreenState();
			// beginRecording waits for the device choice, so it runs off the test thread while the
			// dialog is answered here.
			CompletableFuture<DeviceType> started = CompletableFuture.supplyAsync(() -> RecordingManager.getInstance().beginRecording());
			DeviceSelectionDialog[] choice = new DeviceSelectionDialog[1];
			// choice[0] holds whatever the latest poll found, and ends as the showing dialog.
			assertTrue(waitFor(() -> (choice[0] = (DeviceSelectionDialog) Arrays.stream(Window.getWindows())
					.filter(w -> w instanceof DeviceSelectionDialog && w.isShowing()).findFirst().orElse(null)) != null));
			// the device and "Native Application" are the first choices
			SwingUtilities.invokeAndWait(() -> choice[0].getRootPane().getDefaultButton().doClick());
			assertEquals(DeviceType.ANDROID, started.get());

			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
					// Button 1 is held down during both events, at (20,30) on the screen view.
					frame.screenView.dispatchEvent(new MouseEvent(frame.screenView, id, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, 20, 30, 1, false, MouseEvent.BUTTON1));
				}
			});
			// Stopping returns the recorded events and detaches the recorder from the window.
			RecordedEvent[] events = RecordingManager.getInstance().stopAndCollect();
			assertTrue(Arrays.stream(events).anyMatch(e -> e.eventType == RecordEventType.MouseDown), Arrays.toString(events));
			assertNull(frame.getRecorder());
		} finally {
			device.close();
		}
	}
}
