package com.torlelin.image.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.StubDevice;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The manual report recorder (under Xvfb): a device window's manual mode records its device's commands as steps with their screens. */
class ReportRecorderTest {

	@Test
	@Timeout(60)
	void manualModeOfADeviceWindowRecordsItsDevicesCommands(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		System.setProperty("user.home", settings.getAbsolutePath()); // report and project folders are made there
		AppConfiguration.init("reportrecordertest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseManager3.getCurrentLicense().validateLicense(false);
		StudioConfig.manualMode = true; // the studio started in manual mode
		ReportRecorder recorder = ReportRecorder.getInstance();
		StubDevice device = new StubDevice("report-1");
		DumpToolBar[] window = new DumpToolBar[1];
		SwingUtilities.invokeAndWait(() -> {
			recorder.setView(new ReportDialog(null)); // as the main window does
			window[0] = new DumpToolBar(device);
			window[0].setVisible(true);
		});
		try {
			AbstractButton manual = DialogFixture.showing(window[0].getContentPane(), AbstractButton.class).stream()
					.filter(b -> "Manual mode".equals(b.getToolTipText())).findFirst().get();
			SwingUtilities.invokeAndWait(manual::doClick);
			assertTrue(recorder.isEnabled());
			assertTrue(recorder.getView().isVisible());
			assertSame(recorder.getModel(), recorder.getView().getContentPanel().getTable().getModel());
			BufferedImage screen = new BufferedImage(48, 80, BufferedImage.TYPE_INT_RGB);
			assertTrue(recorder.reportCommand(device, "Home", screen) >= 0);
			assertTrue(recorder.reportCommand(device, "Back", screen) >= 0);

			List<TestStep> rows = recorder.getModel().getRows();
			assertEquals(2, rows.size());
			assertEquals("Home", rows.get(0).getDescription());
			assertEquals("Back", rows.get(1).getDescription());
			assertEquals("Swipe left: 90", recorder.describeSwipe(new Point(100, 200), new Point(10, 210)));

			// toggled off, the window's commands are no longer recorded
			SwingUtilities.invokeAndWait(manual::doClick);
			assertFalse(recorder.isEnabled());
			assertEquals(-1, recorder.reportCommand(device, "Menu", screen));
			assertEquals(2, recorder.getModel().getRows().size());
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				window[0].dispose();
				recorder.getView().dispose();
			});
		}
	}
}
