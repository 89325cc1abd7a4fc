/*
 * Builds the studio's main frame and the ReportRecorder singleton once, with a StubDevice whose
 * dump is a fixed DumpTreeNode and whose screen state is a DumpToolBar window. The window's Manual
 * mode button turns the recording on and off. The tests share the recorder, frame, window and
 * button as static state. Each test clicks the button an even number of times, so every test
 * starts and ends with recording off.
 */
package com.torlelin.image.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.StubDevice;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.image.deviceactions.NativeCollectionListener;
import com.torlelin.image.deviceactions.actions.MouseDownAction;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.ImageStudioApp;
import imagestudio.MainFrame;
import imagestudio.app.controller.ApplicationController;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manual report recorder of the main window (made as the start does behind the licence check, under Xvfb): a device
 * window's manual mode records its device's commands as steps with their screens, through the report window's record
 * button; the main window's Report button follows the recording.
 */
@Timeout(60)
class ReportRecorderTest {
	@TempDir
	static File settings;
	static ReportRecorder recorder;
	static StubDevice device;
	static MainFrame frame;
	static DumpToolBar window;
	/**
	 * This is the window's Manual mode toggle, found by its tooltip. Every test starts and stops
	 * recording through it.
	 */
	static AbstractButton manual;

	@BeforeAll
	static void studioInManualMode() throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		System.setProperty("user.home", settings.getAbsolutePath()); // report and project folders are made there
		AppConfiguration.init("reportrecordertest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// The license is validated before the frame is built, as happens at start.
		LicenseManager3.getCurrentLicense().validateLicense(false);
		StudioConfig.manualMode = true; // the studio started in manual mode
		ImageStudioApp.instance = new ImageStudioApp(); // as the start does
		ImageStudioApp.application = ApplicationController.getInstance();
		// instance and application must be set before create() builds and returns the MainFrame.
		frame = ImageStudioApp.application.create();
		recorder = ReportRecorder.getInstance();
		device = new StubDevice("report-1") {
			// The dump is created once per device object, so every getDump call returns the same
			// node. The last test relies on that with assertSame.
			final DumpNode dump = new DumpTreeNode(null, "report-1");

			@Override
			public DumpNode getDump() {
				return dump;
			}

			@Override
			public ControlWindow getScreenState() { // its open window
				// This returns the static window field, which stays null until the invokeAndWait
				// below assigns it.
				return window;
			}
		};
		// The window is created and shown on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			window = new DumpToolBar(device);
			window.setVisible(true);
		});
		// get() throws NoSuchElementException if no showing button has the tooltip Manual mode.
		manual = DialogFixture.showing(window.getContentPane(), AbstractButton.class).stream()
				.filter(b -> "Manual mode".equals(b.getToolTipText())).findFirst().get();
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			window.dispose();
			recorder.getView().dispose();
		});
	}

	@Test
	void manualModeOfADeviceWindowRecordsItsDevicesCommands() throws Exception {
		JToggleButton record = recorder.getView().getContentPanel().getToolBar().getRecordButton();
		// The first click turns recording on: the recorder becomes enabled and its view is shown.
		SwingUtilities.invokeAndWait(manual::doClick);
		assertTrue(recorder.isEnabled());
		assertTrue(recorder.getView().isVisible());
		// The report table displays the recorder's own model, so rows added to the model appear in
		// the table.
		assertSame(recorder.getModel(), recorder.getView().getContentPanel().getTable().getModel());
		// the report window's record button reads the recording
		assertTrue(record.isSelected());
		assertEquals("Stop Reporting", record.getToolTipText());
		BufferedImage screen = new BufferedImage(48, 80, BufferedImage.TYPE_INT_RGB);
		// reportCommand returns a value of 0 or more when it records a step, and -1 when recording
		// is off, as checked further down.
		assertTrue(recorder.reportCommand(device, "Home", screen) >= 0);
		assertTrue(recorder.reportCommand(device, "Back", screen) >= 0);

		List<TestStep> rows = recorder.getModel().getRows();
		assertEquals(2, rows.size());
		assertEquals("Home", rows.get(0).getDescription());
		assertEquals("Back", rows.get(1).getDescription());
		// The points move x from 100 to 10, which is 90 to the left, while y moves only by 10. The
		// expected text names a left swipe of 90.
		assertEquals("Swipe left: 90", recorder.describeSwipe(new Point(100, 200), new Point(10, 210)));

		// toggled off, the window's commands are no longer recorded
		SwingUtilities.invokeAndWait(manual::doClick);
		assertFalse(recorder.isEnabled());
		assertFalse(record.isSelected());
		assertEquals("Start Reporting", record.getToolTipText());
		// With recording off, the command is refused with -1 and the row count stays at 2.
		assertEquals(-1, recorder.reportCommand(device, "Menu", screen));
		assertEquals(2, recorder.getModel().getRows().size());
	}

	@Test
	void mainWindowsReportButtonIsEnabledWhileTheReportRecords() throws Exception {
		AbstractButton report = DialogFixture.showing(frame.getMainPanel().getToolBar(), AbstractButton.class).stream()
				.filter(b -> "Report".equals(b.getText())).findFirst().get();
		// The Report button stays disabled until recording starts.
		assertFalse(report.isEnabled());
		SwingUtilities.invokeAndWait(manual::doClick);
		assertTrue(report.isEnabled());
		// The view is hidden first, so the Report button's click is what has to make it visible
		// again.
		SwingUtilities.invokeAndWait(() -> recorder.getView().setVisible(false));
		SwingUtilities.invokeAndWait(report::doClick);
		assertTrue(recorder.getView().isVisible());
		SwingUtilities.invokeAndWait(manual::doClick);
		assertFalse(report.isEnabled());
	}

	@Test
	void aClickWhileTheReportRecordsTakesTheScreensDump() throws Exception {
		SwingUtilities.invokeAndWait(manual::doClick);
		try {
			MouseDownAction press = new MouseDownAction(device, new MouseEvent(window, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 10, 20, 1, false, MouseEvent.BUTTON1), new Point(10, 20));
			// The action is enabled before the listener sees it. While recording is on,
			// doBeforeAction is then expected to attach the device's dump to the press.
			press.setEnabled(true);
			new NativeCollectionListener().doBeforeAction(press); // as the device's action executor calls it
			assertSame(device.getDump(), press.getDump());
		} finally {
			// Recording is turned off in finally, so a failed assertion does not leave it on for
			// the other tests.
			SwingUtilities.invokeAndWait(manual::doClick);
		}
	}
}
