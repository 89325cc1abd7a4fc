/*
 * Turns device actions into numbered test steps, one step table per device, and turns the steps
 * into saved archives or HTML/PDF reports. The action manager calls doBeforeAction and
 * doAfterAction. These build a step text (click, swipe, pinch, key, command), add a row with
 * addCommand and attach a screenshot with addResult. Rows go into the device's StepTableModel,
 * kept in the table's deviceModels map, while `model` holds the table being shown. setView or
 * selectDevice must run first: until `model` is set, recording is off, and getTableModel reads the
 * map through the view. generateReport later reads `model` to build the report.
 */
package com.torlelin.image.report;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ActionRecorder;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.ServiceRegistry;
import com.torlelin.device.StubDevice;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.report.ReportExporter;
import com.torlelin.image.agent.report.ReportStorage;
import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.actions.ActionTarget;
import com.torlelin.image.deviceactions.actions.AgentHolder;
import com.torlelin.image.deviceactions.actions.AggregatedPinchAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.DeviceActionBase;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MultiAtomicAction;
import com.torlelin.image.deviceactions.actions.SwipeAction;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.report.HtmlReportWriter;
import com.torlelin.report.model.DeviceSummary;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.ReportResult;
import com.torlelin.report.model.TestExecSummary;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.ThreadWaits;

import imagestudio.FileChooserFactory;
import imagestudio.ProgressDialog;
import imagestudio.app.controller.ApplicationController;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.python.jline.internal.Log;

/**
 * One recorder listens to every device action. It registers itself with DeviceActionManager as
 * soon as it is built.
 */
public class ReportRecorder implements ActionListener2 {
	public static ReportRecorder getInstance() {
		return SharedInstanceHolder.instance;
	}

	/**
	 * Fixed folder under the user's home where the save and open dialogs start. The constructor
	 * creates it.
	 */
	public static final File reportsDir = new File(System.getProperty("user.home"), "workspace/SeeTest Manual Reports");

	/**
	 * Picks the folder for generated reports. The configured default.report.path is used unless
	 * reading it or creating it throws; otherwise a folder under the user's home is used. The
	 * recorder then registers as an action listener, so actions arrive from here on, but they are
	 * ignored until a model is set and enabled.
	 */
	ReportRecorder() {
		view = null;

		reportsDir.mkdirs();
		if (AppConfiguration.getInstance().getProperty("default.report.path") != null) {
			try {
				reportPath = AppConfiguration.getInstance().getProperty("default.report.path");
				// mkdirs returning false does not count as a failure here; only an exception makes
				// the code fall back to the home-folder default.
				new File(reportPath).mkdirs();
			} catch (Exception e) {
				reportPath = null;
			}
		}
		if (reportPath == null) {
			reportPath = System.getProperty("user.home") + File.separator + "seetestmanual-reports";
		}
		currentReportPath = reportPath;

		eventCounter = 0;
		DeviceActionManager.INSTANCE.addListener(this);
	}

	/**
	 * openReport discards every edit held here after it starts loading a report.
	 */
	private UndoManager undoManager = new UndoManager();

	public UndoManager getUndoManager() {
		return undoManager;
	}

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * One step counter shared by all devices, so step ids never repeat across tables. addCommand
	 * hands out the current value and then increments it.
	 */
	int eventCounter;

	/**
	 * Only the flag of the shown model gates recording, even for rows that go to other devices'
	 * tables.
	 */
	public boolean isEnabled() {
		return model != null && model.isEnabled();
	}

	/**
	 * Needs a model from setView or selectDevice.
	 */
	public void startRecording() {
		model.setEnabled(true);
	}

	public void stopRecording() {
		model.setEnabled(false);
	}

	public boolean recording = false;
	ReportDialog view;
	StepTableModel model = null;

	public ReportDialog getView() {
		return view;
	}

	/**
	 * The model is taken only if the table is already showing a StepTableModel. Otherwise `model`
	 * becomes null and recording stays off until selectDevice runs.
	 */
	public void setView(ReportDialog view) {
		this.view = view;
		// The table shows a device's steps once a device is selected (selectDevice).
		javax.swing.table.TableModel shown = this.view.getContentPanel().getTable().getModel();
		model = shown instanceof StepTableModel ? (StepTableModel) shown : null;

	}

	/**
	 * Returns the new step id, or -1 when recording is off. The row goes to the given device's
	 * table, which need not be the one on screen. Example: counter at 4 gives step 4 and leaves
	 * the counter at 5.
	 */
	public int addCommand(Device device, String text) {

		if (!isEnabled()) {
			return -1;
		}
		TestStep entry = new TestStep(eventCounter);
		entry.setDescription(text);
		getTableModel(device).appendRow(entry);
		return eventCounter++;
	}

	/**
	 * Attaches a capture to the row with id `row`. Errors from the table model are logged and not
	 * passed on, so the caller's step number is still returned.
	 */
	public void addResult(int row, Device device, CaptureSelection capture) {
		StepData result = new StepData(row, "", device, capture);
		try {
			getTableModel(device).addDeviceEntry(result);
		} catch (Exception e) {
			Log.error("No table model for device: " + device, e);
		}

	}

	/**
	 * Creates the device's table model on first use and keeps it in the table's deviceModels map.
	 * Later calls for the same device return the same model. This needs the view to be set.
	 */
	private StepTableModel getTableModel(Device device) {
		return getView().getContentPanel().getTable().deviceModels.computeIfAbsent(device, StepTableModel::new);
	}

	public void setButtonsEnabled(boolean enabled) {
		ReportToolBar toolbar = view.getContentPanel().getToolBar();
		toolbar.getClearButton().setEnabled(enabled);
		toolbar.getGenerateReportButton().setEnabled(enabled);
		toolbar.getTestManagementButton().setEnabled(enabled);

	}

	/**
	 * Clears the rows of the model the table shows now, which must be a StepTableModel or the cast
	 * throws.
	 */
	void refreshModel() {
		((StepTableModel) view.getContentPanel().getTable().getModel()).clearRows();
	}

	private File currentFile = null;
	private String currentReportPath;
	private String reportPath;

	/**
	 * The title becomes the product name plus the mode text plus " - " and the file name cut at
	 * its last dot. For example, "run1.zip" gives " - run1". A name with no dot makes substring
	 * throw; saveReport always adds ".zip", which prevents that.
	 */
	public void setCurrentFile(File file) {
		this.currentFile = file;
		ApplicationController.getInstance().getFrame()
				.setTitle(StudioConfig.pname + StudioConfig.getModeText() + (currentFile != null
						? " - " + currentFile.getName().substring(0, currentFile.getName().lastIndexOf('.'))
						: ""));
	}

	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	public String getReportPath() {
		return currentReportPath;
	}

	private JFileChooser fileChooser = new ReportFileChooser();

	/**
	 * Asks for a target file and makes sure the name ends in ".zip". Cancelling the chooser, or
	 * declining to overwrite an existing file, ends the save with nothing written. Otherwise the
	 * file becomes the current file and is exported.
	 */
	public void saveReport() {
		fileChooser.setCurrentDirectory(reportsDir);
		fileChooser.setDialogTitle("Save Report");

		boolean showDialog = true;
		while (showDialog) {
			if (fileChooser.showDialog(ApplicationController.getInstance().getFrame(), "Save") == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (!file.getName().toLowerCase().endsWith(".zip")) {
					file = new File(file.getParentFile(), file.getName() + ".zip");
				}

				if (file.exists()) {
					if (!Reporter.isReported("Selected report file already exists, overwrite?", "Report exist")) {
						return;
					}
				}

				showDialog = false;
				exportReport(file, "", "", true);
			} else {
				return;
			}
		}

	}

	/**
	 * Only the dialog and the background worker are set up here; the worker does the actual
	 * writing. When `flag` is true, the window title is updated first. Exceptions during setup are
	 * printed and not passed on.
	 */
	public void exportReport(File file, String testName, String appTitle, boolean flag) {
		if (flag)
			setCurrentFile(file);
		try {

			ProgressDialog progressDialog = new ProgressDialog(
					SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
			progressDialog.setTitle("Save Report");
			progressDialog.setIndeterminate(true);
			// Showing the dialog is queued on the event thread, so the worker below is started
			// without waiting for it.
			SwingUtilities.invokeLater(new ShowWindowRunnable(this, progressDialog));

			ReportSaveRequest reportSaveRequest = new ReportSaveRequest(this, testName, appTitle, file);
			new ReportSaveWorker(this, reportSaveRequest, progressDialog).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps asking until the chosen file exists or the user cancels; a missing file shows a
	 * warning and reopens the chooser. A failure while starting the load is rethrown unchecked.
	 */
	public void openReport() {
		fileChooser.setCurrentDirectory(reportsDir);
		fileChooser.setDialogTitle("Open Report");
		boolean loop = true;
		while (loop) {
			if (fileChooser.showDialog(ApplicationController.getInstance().getFrame(), "Open") == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (!file.exists()) {
					Reporter.reportWarning("Unable to open report file.", "Report not found");
				} else {
					loop = false;
					try {
						loadReport(file);
					} catch (Exception e) {
						throw new RuntimeException("Can't open report file", e);
					}
					// loadReport only starts a background worker, so these edits are discarded
					// while that worker may still be running.
					getUndoManager().discardAllEdits();
				}

			} else {
				loop = false;
			}
		}
	}

	public final Map<String, StubDevice> sessions = new HashMap<>();

	/**
	 * Returns as soon as the open worker is started; the report is read in the background.
	 */
	void loadReport(File file) {

		ProgressDialog progressDialog = new ProgressDialog(
				SwingUtilities.windowForComponent(ApplicationController.getInstance().getView()), true, false);
		progressDialog.setTitle("Open Report");
		progressDialog.setIndeterminate(true);
		SwingUtilities.invokeLater(new ShowDialogRunnable(this, progressDialog));
		new ReportOpenWorker(this, file, progressDialog).execute();
	}

	static Logger _log = Logger.getLogger(ReportRecorder.class);

	/**
	 * Builds the report from the shown model into a new folder named testN. It copies the theme
	 * files in, renders report.vm or report_pdf.vm, stores the folder under the test name and
	 * saves a summary. The index.html is added to the toolbar's list. Returns the PDF file when
	 * PDF export produced one, otherwise the folder. Rendering errors are logged and the remaining
	 * steps still run.
	 */
	public File generateReport(final boolean openReport, final boolean isPdf) {

		ProgressDialog dialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), false, false);
		ConditionalShowThread showThread = new ConditionalShowThread(this, openReport, dialog);
		// The range 0..3 matches the four setProgress calls below.
		dialog.setProgressRange(0, 3);
		SwingUtilities.invokeLater(showThread);

		dialog.setProgress(0, "Gathering Information");
		// The folder is chosen before buildReports because screenshot paths in the report are made
		// relative to it.
		File tempDir = nextTempDir();

		List<Report> rs = buildReports(tempDir);

		File templatesDir = new File(
				new File(new File(com.torlelin.settings.ProductSettings.getApplicationBaseDir(), "bin"), "report_resources"), "templates");
		File themeDir = new File(
				new File(new File(com.torlelin.settings.ProductSettings.getApplicationBaseDir(), "bin"), "report_resources"), "theme");
		HtmlReportWriter renderer = new HtmlReportWriter(templatesDir.getAbsolutePath(), tempDir.getAbsolutePath());

		try {
			dialog.setProgress(1, "Generating Report");
			tempDir.mkdirs();
			FileUtils.copyDirectory(themeDir, tempDir);
			if (isPdf) {
				renderer.renderReports("report_pdf.vm", rs.toArray(new Report[0]));
			} else {
				renderer.renderReports("report.vm", rs.toArray(new Report[0]));
			}

		} catch (Exception e) {
			_log.error("Failed to generate report", e);
		}

		ReportStorage repStore = new ReportStorage();
		repStore.store(getTestName(), reportPath, tempDir);
		dialog.setProgress(2, "Saving Report Summary");
		// The success flag compares the status with "OK", ignoring case. buildReports always sets
		// the summary status to "OK", so reports built here are stored as passed.
		repStore.saveSummary((rs.get(0)).getTestExecSummary().getRunStarted(),
				(rs.get(0)).getTestExecSummary().getTotalDuration(),
				(rs.get(0)).getTestExecSummary().getStatus().equalsIgnoreCase("OK"));
		dialog.setProgress(3, "Launching Report On Browser");

		try {
			File index = new File(tempDir, "index.html");
			view.getContentPanel().getToolBar().getGenerateReportButton().addToList(new ReportFile(index.getAbsolutePath()));
			FileChooserFactory.refresh();
			if (isPdf) {
				String resourcesFolder = tempDir + File.separator + "resources";
				// The exporter writes index.pdf into the resources subfolder. The file is then
				// moved up beside index.html; the result of renameTo is not checked.
				ReportExporter.export(index, resourcesFolder);

				File indexPdf = new File(resourcesFolder, "index.pdf");
				if (indexPdf.exists()) {
					File dest = new File(tempDir, "index.pdf");
					indexPdf.renameTo(dest);

					if (openReport) {
						Desktop.getDesktop().open(dest);
					}
					dialog.setVisible(false);
					return dest;
				} else {
					return tempDir;
				}
			} else {
				if (openReport) {
					Desktop.getDesktop().open(index);
				}
				return tempDir;

			}

		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
			return tempDir;
		} finally {
			if (openReport) {
				dialog.setVisible(false);
			}
		}
	}

	/**
	 * Returns the first testN folder that does not exist yet, without creating it. For example, if
	 * test0 and test1 exist, test2 is returned.
	 */
	private File nextTempDir() {
		File reportDir = new File(reportPath);
		if (!reportDir.exists()) {
			reportDir.mkdirs();
		}

		int index = 0;
		File f = null;

		while (true) {
			f = new File(reportDir, "test" + index);

			if (f.exists() == false) {
				return f;
			}

			++index;
		}
	}

	private String getAppTitle() {
		String appTitle = "Untitled";
		return appTitle;
	}

	/**
	 * Uses the first file listed under the manual report button, with ".zip" and everything after
	 * it removed: "login.zip" gives "login". No files, or a name without ".zip", makes the call
	 * throw and falls back to "Untitled".
	 */
	private String getTestName() {
		String result = "Untitled";
		try {
			File file = view.getContentPanel().getToolBar().getManualReportButton().getItems().getFiles().get(0);

			result = file.getName().substring(0, file.getName().lastIndexOf(".zip"));
		} catch (Exception e) {
			_log.debug("No file name found. Returnning Untitled");
		}
		return result;
	}

	TestStep getEntry(Device device, final int index) {
		return getTableModel(device).getRow(index);
	}

	/**
	 * One past the position that rowIndexOf reports for `index` in the device's table.
	 */
	int nextIndex(Device device, final int index) {

		int currentIndex = getTableModel(device).rowIndexOf(index);
		return currentIndex + 1;
	}

	/**
	 * A null text records nothing and returns -1. Otherwise the step and a capture that carries
	 * `info` share one step id.
	 */
	public int reportStopVideo(AbstractDevice device, String text, BufferedImage image, String info) {
		_log.debug("Stop Video Reported\n");
		if (text == null) {
			return -1;
		}
		int step = addCommand(device, text);
		addResult(step, device, new CaptureSelection(image, null, info));
		return step;
	}

	/**
	 * KEY_TYPED events go to reportKeyTyped for every device type. KEY_PRESSED events are named
	 * per platform, and an unmapped key leaves the name null, so reportCommand adds no row and
	 * returns -1. Any other event id, such as KEY_RELEASED, also returns -1.
	 */
	public int reportKeyEvent(Device device, KeyEvent ve, BufferedImage image) {
		int retval = -1;
		_log.debug("KeyEvent reported: " + ve.getKeyCode() + " " + KeyEvent.getKeyText(ve.getKeyCode()) + " "
				+ ve.getID() + "\n");
		if (ve.getID() == KeyEvent.KEY_TYPED) {
			retval = reportKeyTyped(device, ve, image);
		} else if (ve.getID() == KeyEvent.KEY_PRESSED && device.getDeviceType().equals(DeviceType.ANDROID)) {
			String action = null;
			if (ve.getKeyCode() == KeyEvent.VK_HOME) {
				action = "Home";
			} else if (ve.getKeyCode() == KeyEvent.VK_PAGE_UP) {
				action = "Menu";
			} else if (ve.getKeyCode() == KeyEvent.VK_ESCAPE) {
				action = "Back";
			} else if (ve.getKeyCode() == KeyEvent.VK_F3) {
				action = "Call";
			} else if (ve.getKeyCode() == KeyEvent.VK_F4) {
				action = "End Call";
			} else if (ve.getKeyCode() == KeyEvent.VK_F5) {
				action = "Search";
			} else if (ve.getKeyCode() == KeyEvent.VK_F7) {
				action = "Power";
			} else if (ve.getKeyCode() == KeyEvent.VK_RIGHT) {
				action = "Right key";
			} else if (ve.getKeyCode() == KeyEvent.VK_UP) {
				action = "Up key";
			} else if (ve.getKeyCode() == KeyEvent.VK_DOWN) {
				action = "Down key";
			} else if (ve.getKeyCode() == KeyEvent.VK_LEFT) {
				action = "Left key";
			} else if (ve.getKeyCode() == KeyEvent.VK_ENTER) {
				action = "Enter";
			}
			retval = reportCommand(device, action, image);
		} else if (ve.getID() == KeyEvent.KEY_PRESSED
				&& (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP))) {
			String action = null;
			if (ve.getKeyCode() == KeyEvent.VK_RIGHT) {
				action = "Right key";
			} else if (ve.getKeyCode() == KeyEvent.VK_UP) {
				action = "Up key";
			} else if (ve.getKeyCode() == KeyEvent.VK_DOWN) {
				action = "Down key";
			} else if (ve.getKeyCode() == KeyEvent.VK_LEFT) {
				action = "Left key";
			} else if (ve.getKeyCode() == KeyEvent.VK_ENTER) {
				action = "Enter";
			}
			retval = reportCommand(device, action, image);
		} else if (ve.getID() == KeyEvent.KEY_PRESSED && device.getDeviceType().equals(DeviceType.WP8)) {
			String action = null;
			if (ve.getKeyCode() == KeyEvent.VK_ESCAPE) {
				action = "Back";
			}
			retval = reportCommand(device, action, image);
		}

		return retval;
	}

	/**
	 * Printable characters (codes 32 to 126) and backspace are merged into the last row when it is
	 * an unlocked send-text row that already holds this device's serial. Merging returns -1
	 * because no new step is made. Without such a row, backspace becomes a "BackSpace" command and
	 * a printable character starts a new "Send text: c" row. Any other character is dropped.
	 */
	public int reportKeyTyped(Device device, KeyEvent ke, BufferedImage image) {
		TestStep lastEntry = null;
		int retval = -1;
		if (getTableModel(device).getRows().size() > 0) {
			lastEntry = getTableModel(device).getRows().get(getTableModel(device).getRows().size() - 1);
		}
		if (lastEntry != null && lastEntry.hasSendText() && !lastEntry.isLocked()
				&& lastEntry.devices.containsKey(device.getDeviceInfo().getSerialNumber())
				&& ((ke.getKeyChar() > 31 && ke.getKeyChar() < 127) || ke.getKeyChar() == '\b')) {
			lastEntry.appendKey(ke);
			// A row left with only the bare prefix is removed. Its index is looked up in the model
			// the table shows, not in the device's model.
			if (lastEntry.getDescription().equals("Send text: ")) {
				int index = ((StepTableModel) view.getContentPanel().getTable().getModel()).getRows().indexOf(lastEntry);
				((StepTableModel) view.getContentPanel().getTable().getModel()).removeRows(index, index);
			}
		} else if (ke.getKeyChar() == '\b') {
			retval = reportCommand(device, "BackSpace", image);
		} else if (ke.getKeyChar() > 31 && ke.getKeyChar() < 127) {
			retval = addCommand(device, "Send text: " + ke.getKeyChar());
			CaptureSelection cs = new CaptureSelection(image, null);
			addResult(retval, device, cs);
		}
		getTableModel(device).fireTableDataChanged();
		return retval;
	}

	/**
	 * Holds the merge flag from the most recent reportCommandMerged call.
	 */
	private boolean appendCommands = true;

	public int reportCommand(Device device, String command, BufferedImage image) {
		return reportCommandMerged(device, command, image, true);
	}

	/**
	 * Repeated commands are merged into the last row and return -1, while any other command adds a
	 * new row with a screenshot. For example, a last row "Send command: Home" plus Home becomes
	 * "Send command: Home X2". Splitting that row on "X" gives ["Send command: Home ", "2"], so
	 * the next Home makes it X3. A command containing X splits into more parts, so its count is
	 * left unchanged. A null command records nothing.
	 */
	public int reportCommandMerged(Device device, String command, BufferedImage image, boolean merge) {
		this.appendCommands = merge;
		if (command == null) {

			return -1;
		}
		int retval = -1;
		TestStep lastEntry = null;
		if (getTableModel(device).getRows().size() > 0) {
			lastEntry = getTableModel(device).getRows().get(getTableModel(device).getRows().size() - 1);
		}
		if (appendCommands && lastEntry != null && lastEntry.getDescription() != null
				&& lastEntry.getDescription().equals("Send command: " + command)) {
			lastEntry.updateDescription(lastEntry.getDescription() + " X2", true);
		} else if (appendCommands && lastEntry != null && lastEntry.getDescription() != null
				&& (lastEntry.getDescription().startsWith("Send command: " + command + " X"))) {
			String[] xSplit = lastEntry.getDescription().split("X");
			boolean isNumber = false;
			int num = 1;
			try {
				num = Integer.parseInt(xSplit[1]);
				isNumber = true;
			} catch (Exception e) {
			}

			if (xSplit.length == 2 && xSplit[0].equals("Send command: " + command + " ") && isNumber) {
				num++;
				lastEntry.updateDescription("Send command: " + command + " X" + num, true);
			}
		} else {
			retval = addCommand(device, command);
			CaptureSelection cs = new CaptureSelection(image, null);
			addResult(retval, device, cs);
		}
		return retval;
	}

	/**
	 * A swipe is named by one direction when that axis moved more than five times the other;
	 * otherwise both end points are given. For example, (100,200) to (20,210) has dx=80 and dy=10,
	 * and 80>50 gives "Swipe left: 80". Since y grows downward, a falling y reads as "up".
	 */
	public String describeSwipe(Point start, Point end) {
		String retVal = "Swipe ";
		if (Math.abs(start.x - end.x) > 5 * Math.abs(start.y - end.y)) {
			if (start.x > end.x) {
				retVal += "left: " + Math.abs(start.x - end.x);
			} else {
				retVal += "right: " + Math.abs(start.x - end.x);
			}
		} else {
			if (Math.abs(start.y - end.y) > 5 * Math.abs(start.x - end.x)) {
				if (start.y > end.y) {
					retVal += "up: " + Math.abs(start.y - end.y);
				} else {
					retVal += "down: " + Math.abs(start.y - end.y);
				}
			} else {
				retVal += "from (" + start.x + "," + start.y + ") to (" + end.x + "," + end.y + ")";
			}
		}

		return retVal;

	}

	@Override
	public void doBeforeAction(DeviceAction action) {
		if (!isEnabled()) {
			return;
		}
		if (!action.recordable) {
			return;
		}
		Device device = null;
		int commandNum = -1;
		String text = null;
		switch (action.getType()) {
			case ButtonClick :
				action.setSequenceIndex(reportCommand(action.resolveDevice(),
						((AgentHolder) action).getAgent().name(), action.getImage2()));
				break;
			case KeyType :
				action.setSequenceIndex(reportKeyEvent(action.resolveDevice(), (KeyEvent) ((InputAction) action).getEvent(),
						((InputAction) action).getImage2()));
				break;
			case ActionKey :
				KeyEvent keyEvent = (KeyEvent) ((InputAction) action).getEvent();
				String actionName = getKeyName(keyEvent);
				if (actionName != null) {
					action.setSequenceIndex(reportCommand(action.resolveDevice(), actionName, ((InputAction) action).getImage2()));
				}
				break;
			case LongMouseClick :
			case MouseClick :
			case MouseMultiClick :
				reportMouseClick(action);
				break;
			case MouseSwipe :
				Point from = ((SwipeAction) action).getStartPoint();
				Point to = ((SwipeAction) action).getEndPoint();
				// Movements shorter than 30 pixels are recorded as clicks. For example, (10,10) to
				// (22,26) is sqrt(144+256)=20, so it counts as a click.
				double radius = Math.sqrt(Math.pow(from.x - to.x, 2) + Math.pow(from.y - to.y, 2));
				if (radius < 30) {
					reportMouseClick(action);
					break;
				}
				text = describeSwipe(from, to);
				int swipeStep = getInstance().addCommand(action.resolveDevice(), text);
				action.setSequenceIndex(swipeStep);
				if (swipeStep != -1) {
					CaptureSelection cs = new CaptureSelection();
					cs.setImage(action.getImage2());
					cs.setDragPoints(from, to);
					getInstance().addResult(swipeStep, action.resolveDevice(), cs);
				}
				device = action.getDevice();
				// The video dialog is looked up by the device serial. When one is open, it
				// receives the same segment.
				ActionRecorder recorder = (ActionRecorder) DialogRegistry.getInstance().getDialog(
						((AbstractDevice) device).getDeviceInfo().getSerialNumber(), DialogType.VideoUi);
				if (recorder != null) {
					recorder.recordSegment(from, to);
				}
				break;
			case PinchIn :
			case PinchOut :
				// Only aggregated multi-touch pinches are recorded; other pinch actions add no row
				// in this switch. The end point lies `radius` below the centre: a centre of
				// (100,200) with radius 50 gives "Pinch In: 50 from (100,200)" and an end point of
				// (100,250).
				if (action instanceof MultiAtomicAction) {
					text = "Pinch ";
					text += (action.getType().equals(DeviceActionType.PinchIn) ? "In: " : "Out: ");
					Point point = ((AggregatedPinchAction) action).getPoint();
					text += ((AggregatedPinchAction) action).getRadius() + " from (" + (int) point.getX() + "," + (int) point.getY()
							+ ")";
					Point end = new Point(point.x, point.y + ((AggregatedPinchAction) action).getRadius());
					int pinchStep = getInstance().addCommand(action.resolveDevice(), text);
					action.setSequenceIndex(pinchStep);
					if (pinchStep != -1) {
						CaptureSelection cs = new CaptureSelection();
						cs.setImage(action.getImage2());
						cs.setAnchorPoints(point, end, action.getType().equals(DeviceActionType.PinchIn));
						getInstance().addResult(pinchStep, action.resolveDevice(), cs);
					}
					device = action.getDevice();
					recorder = (ActionRecorder) DialogRegistry.getInstance()
							.getDialog(((AbstractDevice) device).getDeviceInfo().getSerialNumber(), DialogType.VideoUi);
					if (recorder != null) {
						recorder.recordPinch(point, end, action.getType().equals(DeviceActionType.PinchIn));
					}
				}
				break;
			case DoubleHome :
				// Waits two seconds before taking a fresh screenshot. Merging is off, so repeated
				// presses always add separate rows. Afterwards every row of the shown model is
				// marked as updated.
				ThreadWaits.sleep(2000L);
				reportCommandMerged(action.getDevice(), "Click Recent Apps button", action.getDevice().getScreen(false).getImage(), false);
				StepTableModel entry = getInstance().getModel();
				getModel().fireTableRowsUpdated(0, entry.getRowCount());
				break;
			default :
				break;
		}
		if (action instanceof DeviceActionBase) {
			reportLogicalAction((DeviceActionBase) action);
		}
	}

	/**
	 * Adds a row with the action's own description and the image the action carries. The id is
	 * stored so doAfterAction can attach its later screenshot to the same row.
	 */
	private void reportLogicalAction(final DeviceActionBase action) {

		int commandNum = getInstance().addCommand(action.resolveDevice(), action.describe());
		action.setSequenceIndex(commandNum);
		if (commandNum != -1) {
			CaptureSelection capture = new CaptureSelection();
			capture.setImage(action.getImage2());
			getInstance().addResult(commandNum, action.resolveDevice(), capture);
		}

	}

	/**
	 * Runs after the action. A duration of zero captures the screen at once; otherwise a new
	 * thread waits that many units of ThreadWaits.sleep first, so the listener does not block.
	 */
	private void scheduleLogicalAction(final DeviceActionBase action) {
		final int delay = action.getDuration();
		final CaptureSelection capture = new CaptureSelection();
		if (delay == 0) {
			addLogicalScreenshot(action, capture);
		} else {
			Runnable runnable = () -> {
				ThreadWaits.sleep(delay);
				addLogicalScreenshot(action, capture);
			};
			new Thread(runnable, "Add logical action to report").start();
		}
	}

	/**
	 * The capture is added under the step id saved on the action by doBeforeAction.
	 */
	private void addLogicalScreenshot(final DeviceActionBase action, final CaptureSelection capture) {
		capture.setImage(action.getDevice().getScreen(true).getImage());
		getInstance().addResult(action.getSequenceIndex(), action.resolveDevice(), capture);
	}

	/**
	 * Picks the click label in this order: web element text, id or name; locator label; dump-node
	 * label; then the raw coordinates. The screenshot region is a band around the click in manual
	 * mode. Otherwise it comes from the web element, locator, dump node or target bounds, in that
	 * order.
	 */
	private void reportMouseClick(DeviceAction action) {
		Point p = ((ActionTarget) action).getPoint();
		ElementLocator el = ((ActionTarget) action).getElement();
		DumpNode node = ((ActionTarget) action).getDump();
		String identification = ((ActionTarget) action).getIdentification();
		WebDumpElement webElement = null;
		if (identification != null) {
			webElement = WebDumpElement.deserialize(identification);
		}
		DumpWebElement webElementInfo = ((ActionTarget) action).getWebElementInfo();
		BufferedImage image = action.getImage2();
		String text = action.getType().equals(DeviceActionType.MouseMultiClick) ? "Double click "
				: action.getType().equals(DeviceActionType.LongMouseClick) ? "Long click " : "Click ";
		String elLabel = null;
		if (webElement != null) {
			elLabel = getElementLabel(webElement);
		}
		if ((elLabel == null || elLabel.isEmpty()) && el != null && el.getLabel() != null) {
			elLabel = el.getLabel();
		}
		if ((elLabel == null || elLabel.isEmpty()) && node != null) {
			String label = ServiceRegistry.getInstance().getLabel(node);
			if (label != null) {
				elLabel = label;
			}
		}
		if (elLabel == null || elLabel.isEmpty()) {
			elLabel = "(" + p.x + "," + p.y + ")";
		}
		text = text + elLabel;
		int clickStep = getInstance().addCommand(action.resolveDevice(), text);
		action.setSequenceIndex(clickStep);

		if (clickStep != -1) {
			CaptureSelection cs = new CaptureSelection();
			cs.hasImage = true;
			cs.setImage(image);
			cs.highlightPoint = ((ActionTarget) action).getPoint();
			if (StudioConfig.isManualMode()) {
				int width = image.getWidth();
				int rowHeight = view.getContentPanel().getTable().getRowHeight();
				// The band is as tall as the width divided by the number of visible rows. For
				// example, width 400 with 500 visible pixels and rows of 50 gives 10 rows and a
				// height of 40. A click at y=300 then covers y from 280 to 320.
				int height = (int) ((double) width
						/ (view.getContentPanel().getTable().getVisibleHeight() / rowHeight));
				int startY = cs.highlightPoint.y - height / 2;
				cs.setRegion(new Rectangle(0, startY, width, height));
			} else {
				if (webElementInfo != null) {
					cs.setRegion(webElementInfo.getScreenBounds());
				} else if (el != null) {
					cs.setRegion(el.getBounds());
				} else if (node != null) {
					cs.setRegion(node.getScreenBounds());
				} else {
					cs.setRegion(((ActionTarget) action).getBounds());
				}
			}
			getInstance().addResult(clickStep, action.resolveDevice(), cs);
			Device device = action.getDevice();
			ActionRecorder recorder = (ActionRecorder) DialogRegistry.getInstance()
					.getDialog(((AbstractDevice) device).getDeviceInfo().getSerialNumber(), DialogType.VideoUi);
			if (recorder != null) {
				// The video dialog only receives the point when a step was actually recorded.
				recorder.setLastPoint(p);
			}

		}
	}

	/**
	 * Returns "" when text, id and name are all empty; the caller treats that as no label.
	 */
	private String getElementLabel(WebDumpElement webElement) {
		String elementDetails = "";
		if (webElement.text != null && !webElement.text.isEmpty()) {
			elementDetails = webElement.text;
		} else if (webElement.id != null && !webElement.id.isEmpty()) {
			elementDetails = webElement.id;
		} else if (webElement.name != null && !webElement.name.isEmpty()) {
			elementDetails = webElement.name;
		}
		return elementDetails;
	}

	/**
	 * Names for action keys; keys not listed return null, and doBeforeAction then records nothing.
	 * Some names differ from reportKeyEvent's names, for example "Start call" instead of "Call".
	 */
	private String getKeyName(java.awt.event.KeyEvent keyEvent) {
		String actionName = null;
		switch (keyEvent.getKeyCode()) {
			case KeyEvent.VK_ENTER :
				actionName = "Enter";
				break;
			case KeyEvent.VK_ESCAPE :
				actionName = "Back";
				break;
			case KeyEvent.VK_PAGE_UP :
				actionName = "Menu";
				break;
			case KeyEvent.VK_HOME :
				actionName = "Home";
				break;
			case KeyEvent.VK_F3 :
				actionName = "Start call";
				break;
			case KeyEvent.VK_F4 :
				actionName = "End call";
				break;
			case KeyEvent.VK_F5 :
				actionName = "Search";
				break;
			case KeyEvent.VK_F7 :
				actionName = "Power";
				break;
			default :
				break;
		}

		return actionName;
	}

	@Override
	public void doAfterAction(DeviceAction action) {
		if (!isEnabled()) {
			return;
		}
		if (!action.recordable) {
			return;
		}
		if (action instanceof DeviceActionBase) {
			scheduleLogicalAction((DeviceActionBase) action);
		}
	}

	@Override
	public void actionQueued(DeviceAction action) {
	}

	/**
	 * Builds one report from the shown model. It needs at least one row and one device, because
	 * the first row and first device are read directly. Duration runs from the first row's start
	 * to the last row's lastModified: 65 seconds formats as "00:01:05". Each row becomes one
	 * result, and its screenshot is saved under resources/images.
	 */
	private List<Report> buildReports(File tempDir) {

		List<Report> retval = new ArrayList<Report>();
		ArrayList<TestStep> rows = model.getRows(); /// rows of the table
		String duration = DurationFormatUtils
				.formatDuration(rows.get(rows.size() - 1).lastModified - rows.get(0).startTime, "HH:mm:ss", true);
		Report report = new Report();
		report.setTitle(getTestName());
		report.setStatus("OK");
		report.setDuration(duration);
		report.setTitle(getTestName());
		TestExecSummary test_exec_sum = report.getTestExecSummary();

		test_exec_sum.setStatus("OK");
		test_exec_sum.setTimezone(TimeZone.getDefault().getDisplayName());
		test_exec_sum.setRunStarted(new Date(rows.get(0).startTime).toString());
		test_exec_sum.setRunCompleted(new Date(rows.get(rows.size() - 1).lastModified).toString());
		test_exec_sum.setTotalDuration(duration);

		test_exec_sum.setTestedApplication(getAppTitle());
		test_exec_sum.setProjectPath(getProjectPath().toString());
		test_exec_sum.setUser(System.getProperty("user.name"));

		try {
			test_exec_sum.setMachineName(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			test_exec_sum.setMachineName("N/A");
		}

		// The device summary and the serial in every image name both come from the first device in
		// the model.
		Device d = model.devices().iterator().next();
		DeviceGenericInfo dgi = DeviceInfoProvider.getInstance().getGenericInfo(d);

		DeviceSummary devSum = new DeviceSummary();
		devSum.setName(d.getDeviceInfo().getName());
		devSum.setOperatingSystem(dgi.getOs());
		devSum.setModel(dgi.getModel());
		devSum.setManufacturer(dgi.getManufacture());
		devSum.setVersion(dgi.getVersion());
		devSum.setScreenSize(dgi.getScreenSize());
		devSum.setSerialNumber(dgi.getSerialNumber());
		test_exec_sum.setDeviceSummary(devSum);

		File dirFile = new File(new File(tempDir, "resources"), "images");

		dirFile.mkdirs();

		int stepIndex = 0;
		for (TestStep ste : rows) {

			ReportResult rslt = new ReportResult(); // Create a result per
			// row, might have more
			// devices for it.
			rslt.setTitle(ste.getDescription());
			rslt.setStatus("OK");
			rslt.setStepIndex("" + (++stepIndex));
			rslt.setRunStarted(new Date(ste.startTime).toString());

			// Entries with a null key or value are skipped. With several entries, the status and
			// screenshot from the last one processed stay on the result.
			for (Map.Entry en : ste.devices.entrySet()) {
				if (en.getKey() != null) {
					if (en.getValue() != null) {
						CaptureSelection img = (CaptureSelection) en.getValue();

						if (img.isSuccess()) {
							rslt.setStatus("OK");
						} else {
							rslt.setStatus("FAILED");
						}
						rslt.setTotalDuration("");
						File file = new File(dirFile, "img." + ste.stepId + "." + dgi.getSerialNumber() + ".PNG");

						img.saveImage(file, true); // render the image to a
						// file.

						if (file.getAbsolutePath().startsWith(tempDir.getAbsolutePath())) {
							rslt.setScreenshotPath(
									file.getAbsolutePath().substring(tempDir.getAbsolutePath().length() + 1));
						} else {
							rslt.setScreenshotPath(file.getAbsolutePath());
						}
					}
				}
			}
			report.getReportResults().add(rslt);
		}
		retval.add(report);

		return retval;
	}

	/**
	 * Returns the first listed file, or the text "Untitled" when there is none. The caller uses
	 * toString, which gives the file path.
	 */
	private Object getProjectPath() {
		Object project = "Untitled";
		try {
			File file = view.getContentPanel().getToolBar().getManualReportButton().getItems().getFiles().get(0);
			project = file;
		} catch (Exception e) {
		}
		return project;
	}

	public StepTableModel getModel() {
		return model;
	}

	public void setModel(StepTableModel model) {
		this.model = model;
	}

	/**
	 * Points both the recorder and the visible table at this device's model, so the recording flag
	 * and the report source follow the selected device.
	 */
	public void selectDevice(Device device) {
		model = getTableModel(device);
		view.getContentPanel().getTable().setModel(model);
	}

}
