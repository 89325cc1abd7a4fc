package com.torlelin.image.report;

import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.StubDevice;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.ImageStudioApp;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.PanelRegistry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.alm.AlmStandIn;

/**
 * The manual report's export (PDF report, zip saved and opened again), its test run update and its video, from the recorder of
 * the main window (created as the start does once the licence check has passed), under Xvfb.
 */
@Timeout(60)
class ReportExportTest {
	@TempDir
	static File home;
	static ReportRecorder recorder;
	static StubDevice device;
	/**
	 * The red block at (10, 10, 40, 20) covers pixel (20, 15), which the reload test reads back.
	 */
	static BufferedImage screen = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);

	@BeforeAll
	static void studioInManualMode() throws Exception {
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath()); // reports and projects are made there
		AppConfiguration.init("reportexporttest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// The licence is validated before the main window is created, as the start does.
		LicenseManager3.getCurrentLicense().validateLicense(false);
		StudioConfig.manualMode = true;
		ImageStudioApp.instance = new ImageStudioApp(); // as the start does
		ImageStudioApp.application = ApplicationController.getInstance();
		ImageStudioApp.application.create();
		recorder = ReportRecorder.getInstance();
		device = new StubDevice("export-1");
		// Device selection and recording start run on the event thread; the reportCommand calls
		// below come from the test thread.
		SwingUtilities.invokeAndWait(() -> {
			recorder.selectDevice(device);
			recorder.startRecording();
		});
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(10, 10, 40, 20);
		g.dispose();
		// Every test starts with Home then Back as the first two steps; another test adds Login,
		// so the step count is not fixed.
		recorder.reportCommand(device, "Home", screen);
		recorder.reportCommand(device, "Back", screen);
	}

	/**
	 * Leftover dialogs are disposed after each test so titled() cannot find one from an earlier
	 * test.
	 */
	@AfterEach
	void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog) {
					w.dispose();
				}
			}
		});
	}

	/**
	 * Returns the first showing dialog with this title, or null when none shows.
	 */
	static JDialog titled(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * -1 while the zip is missing or only partly written, so waitFor keeps polling instead of
	 * failing.
	 */
	static int stepsIn(File zip) {
		try {
			return ReportOpenWorker.read(zip).size();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	void pdfReportHoldsTheStepsAndTheSavedZipOpensAgain() throws Exception {
		File pdf = recorder.generateReport(false, true);
		assertEquals("index.pdf", pdf.getName());
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Home") && text.contains("Back") && text.contains("export-1"), text);
		}

		// invokeLater, because saveReport opens a modal chooser and invokeAndWait would block
		// until it closes.
		SwingUtilities.invokeLater(recorder::saveReport);
		assertTrue(waitFor(() -> titled("Save Report") != null));
		JFileChooser chooser = showing(titled("Save Report"), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(home, "login")); // ".zip" is added
			chooser.approveSelection();
		});
		File zip = new File(home, "login.zip");
		// The expected count is read from the model, since test order decides whether Login was
		// added.
		int saved = recorder.getModel().getRows().size();
		assertTrue(waitFor(() -> stepsIn(zip) == saved && titled("Save Report") == null)); // the save worker wrote it all
		assertTrue(ApplicationController.getInstance().getFrame().getTitle().endsWith(" - login"));

		// Rows are cleared first, so reaching the saved count proves the load filled them.
		SwingUtilities.invokeAndWait(() -> recorder.getModel().clearRows());
		recorder.loadReport(zip);
		assertTrue(waitFor(() -> recorder.getModel().getRows().size() == saved));
		List<TestStep> rows = recorder.getModel().getRows();
		assertEquals("Home", rows.get(0).getDescription());
		assertEquals("Back", rows.get(1).getDescription());
		BufferedImage shown = rows.get(1).devices.values().iterator().next().getImage();
		// The red pixel shows the step's screen survived the zip round trip.
		assertEquals(Color.RED.getRGB(), shown.getRGB(20, 15));
	}

	@Test
	void testRunUpdateOpensTheFormOfTheChosenRun() throws Exception {
		AlmStandIn alm = new AlmStandIn(0, "qa", "secret");
		alm.addRun("DEFAULT", "MOBILE", "Smoke");
		// The second run added; selecting index 1 below picks it, so the form title carries its
		// id.
		String runId = alm.addRun("DEFAULT", "MOBILE", "Login flow");
		try {
			ALMTestManagementTool tool = new ALMTestManagementTool();
			tool.getServerConfig().setUrl("http://127.0.0.1:" + alm.getPort());
			tool.getServerConfig().setUserName("qa");
			tool.getServerConfig().setPassword("secret");
			tool.putResource("##domain##", "DEFAULT"); // the login form's domain and project fields
			tool.putResource("##project##", "MOBILE");
			tool.connect();
			ToolRegistry.setTestTool(tool); // as External Tools does once connected

			// A new step, since the update button is enabled only while the report has steps.
			recorder.reportCommand(device, "Login", screen);
			AbstractButton update = recorder.getView().getContentPanel().getToolBar().getTestManagementButton();
			assertTrue(waitFor(update::isEnabled)); // enabled while the report has steps
			SwingUtilities.invokeAndWait(update::doClick);
			assertTrue(waitFor(() -> titled("Select Test Run") != null));
			JDialog select = titled("Select Test Run");
			SwingUtilities.invokeAndWait(() -> {
				javax.swing.JList<?> runs = showing(select, javax.swing.JList.class).get(0);
				runs.setSelectedIndex(1);
				showing(select, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			});
			assertTrue(waitFor(() -> titled("Update run: " + runId) != null));
		} finally {
			alm.stop();
		}
	}

	@Test
	void videoButtonRecordsTheSelectedDevicesScreenToAFile() throws Exception {
		// A one-element array lets the event-thread lambda hand the window back.
		DumpToolBar[] window = new DumpToolBar[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new DumpToolBar(device);
			window[0].setVisible(true);
			// Making this window the active view makes its device the one the video records.
			PanelRegistry.getInstance().setActiveView(window[0]);
		});
		try {
			AbstractButton video = recorder.getView().getContentPanel().getToolBar().getVideoButton();
			String startText = video.getToolTipText();
			// invokeLater, because the click opens a modal file chooser.
			SwingUtilities.invokeLater(video::doClick);
			assertTrue(waitFor(() -> titled("Create Video File") != null));
			JFileChooser chooser = showing(titled("Create Video File"), JFileChooser.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(new File(home, "clip"));
				chooser.approveSelection();
			});
			// A changed tooltip is the sign that recording has started.
			assertTrue(waitFor(() -> !startText.equals(video.getToolTipText())));
			// 30 frames 100 ms apart last about 3 s; with the first 2 s dropped, about 1 s of
			// frames reach the file.
			for (int i = 0; i < 30; i++) { // the first 2 s are dropped (the recorder's pause after starting)
				BufferedImage frame = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
				ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(frame, i, device));
				Thread.sleep(100L);
			}
			SwingUtilities.invokeAndWait(video::doClick);
			File clip = new File(home, "clip.mp4");
			// The tooltip returning and the button re-enabled mean the file is finished; only then
			// is its length checked.
			assertTrue(waitFor(() -> startText.equals(video.getToolTipText()) && video.isEnabled()));
			assertTrue(clip.length() > 0);
		} finally {
			SwingUtilities.invokeAndWait(() -> window[0].dispose());
		}
	}
}
