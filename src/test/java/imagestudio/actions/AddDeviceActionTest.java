package imagestudio.actions;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static com.torlelin.lcmt.DialogFixture.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.MainFrame;
import imagestudio.app.controller.ApplicationController;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * The Devices tab as the studio shows it behind the licence check: Add Device adds two stand-in devices of one
 * model under names of their own and saves them, the table follows, Open Device opens the selected one and the
 * Device Log tab shows its log; a third device is refused with the message shown to the user.
 */
@Timeout(180)
class AddDeviceActionTest {
	private static String programDir;
	@TempDir
	static File settings;

	/**
	 * Removes every device so later tests in this JVM start without them. It puts back the
	 * user.dir value that useAdbClient returned, but only once that has run.
	 */
	@AfterAll
	static void stop() {
		for (Device d : DeviceManager.getInstance().getDevices()) {
			DeviceManager.getInstance().removeDevice(d);
		}
		if (programDir != null) {
			System.setProperty("user.dir", programDir);
		}
	}

	/** The showing option pane whose message starts with the text. */
	private static JOptionPane pane(String message) throws InterruptedException {
		// Each pane is stored before its message is tested, and anyMatch stops at the match, so
		// found[0] ends as that pane. A null message reads as "null".
		JOptionPane[] found = new JOptionPane[1];
		assertTrue(waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.flatMap(w -> showing((JDialog) w, JOptionPane.class).stream())
				.anyMatch(p -> String.valueOf((found[0] = p).getMessage()).startsWith(message))), message);
		return found[0];
	}

	private static void click(Container in, String text) throws Exception {
		AbstractButton b = showing(in, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
		// The click is posted, not waited for. A click that opens a modal dialog returns only when
		// that dialog closes, and the test still has to answer it.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Add Device, choosing the device of the serial. */
	private static void add(MainFrame frame, String serial) throws Exception {
		click(frame.getMainPanel(), "Add Device");
		JOptionPane pane = pane("Device:");
		JComboBox<?> devices = showing(pane, JComboBox.class).get(0);
		// Picks the first entry whose text contains the serial. getAsInt fails the test when that
		// device is not listed.
		SwingUtilities.invokeAndWait(() -> devices.setSelectedIndex(IntStream.range(0, devices.getItemCount())
				.filter(i -> devices.getItemAt(i).toString().contains(serial)).findFirst().getAsInt()));
		click(pane, "OK");
		// Returns only once the pane is gone, so the next add starts with no pane showing.
		assertTrue(waitFor(() -> !pane.isShowing()));
	}

	@Test
	void addTwoOfOneModelOpenTheSecondAndSeeItsLog() throws Exception {
		// Both folders are set before AppConfiguration.init, so init sees this test's own folder.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		System.setProperty("user.home", settings.getAbsolutePath());
		AppConfiguration.init("adddevicetest");
		// the start's sequence behind the licence check
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseManager3.getCurrentLicense().validateLicense(false);
		StudioConfig.ready = true;
		DeviceDriverRegistry.registerDrivers();
		AdbStandInFixture.start().add(new StandInDevice("add-1", 480, 800));
		AdbStandInFixture.start().add(new StandInDevice("add-2", 480, 800));
		MainFrame frame = ApplicationController.getInstance().create();
		JTable table = TableActions.getInstance().getDeviceTable();

		add(frame, "add-1");
		add(frame, "add-2");
		// Rows keep the order of adding. The first device of a model is named after the model, and
		// the second gets " (1)".
		assertTrue(waitFor(() -> table.getRowCount() == 2));
		assertEquals("StandIn", table.getValueAt(0, 0));
		assertEquals("StandIn (1)", table.getValueAt(1, 0));
		// the device list that DeviceManager.init reads back at the next start
		assertTrue(waitFor(() -> "adb:StandIn;;adb:StandIn (1)".equals(AppConfiguration.getInstance().getSetting("devices"))));

		// the program's adb (the stand-in's client) starts the device's UIAutomator when it opens
		programDir = AdbStandInFixture.useAdbClient(settings);
		// Row 1 is add-2, the second device added. Only that one opens; add-1 keeps no window.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
		click(frame.getMainPanel().getToolBar(), "Open Device");
		BaseDevice2 second = (BaseDevice2) DeviceManager.getInstance().getDeviceBySerial("add-2");
		assertTrue(waitFor(() -> second.getScreenState() != null && second.getScreenState().isVisible()));
		assertEquals("StandIn (1)", second.getScreenState().getTitle());
		assertNull(DeviceManager.getInstance().getDeviceBySerial("add-1").getScreenState());

		// The log list must show this command once it has run on the device.
		second.runShellCommand("input keyevent 3");
		JTabbedPane tabs = showing(frame.getMainPanel(), JTabbedPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Device Log")));
		JList<?> log = showing(frame.getMainPanel(), JList.class).get(0);
		assertTrue(waitFor(() -> IntStream.range(0, log.getModel().getSize())
				.anyMatch(i -> String.valueOf(log.getModel().getElementAt(i)).contains("keyevent 3"))));
		// the newest line is in view
		assertTrue(waitFor(() -> log.getLastVisibleIndex() == log.getModel().getSize() - 1));

		// Waits until adb lists add-3. Otherwise the Add Device list could lack it, and add()
		// would fail on getAsInt rather than on the device limit.
		AdbStandInFixture.start().add(new StandInDevice("add-3", 480, 800));
		assertTrue(waitFor(() -> AdbManager.getInstance().findDevice("adb:add-3", "127.0.0.1:5037") != null));
		// The Device Log tab is selected at this point, so the test goes back to Devices before
		// Add Device is looked for.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Devices")));
		add(frame, "add-3");
		// The third add is refused with this message. After OK, the count stays at the two devices
		// already added.
		click(pane("Too many devices"), "OK");
		assertEquals(2, DeviceManager.getInstance().getDevices().size());
	}
}
