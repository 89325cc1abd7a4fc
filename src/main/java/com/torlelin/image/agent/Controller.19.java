package com.torlelin.image.agent;

import com.torlelin.CommandExecutor;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.screen.Frame2;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.DeviceManager;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.BooleanPropertyValue;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.utils.ThreadWaits;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.xml.xpath.XPathExpressionException;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {

	private static final Logger log = Logger.getLogger(Controller.class.getName());

	private static boolean stop = false;

	/**
	 * Core size 0 with a 60 second keep-alive lets all worker threads exit when idle; at most one
	 * thread per processor runs, and up to 15 tasks wait in the bounded queue before execute
	 * rejects further ones.
	 */
	private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(0,
			Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(15));

	static AtomicInteger imageWritingTasks = new AtomicInteger(0);
	private static final int MAX_IMAGE_WRITING_TASKS = 15;
	public static ImageStudioApi controllerUI = new ControllerUIImpl();

	private ScreenGrabber prevGrabber = null;
	private Date monitorStartTime = null;
	/*
	 * Details about last executed command (in a convenient object). Used both as
	 * internal storage mechanism and as a response container.
	 */
	private CommandResult2 st = null;

	private ExternalClientFileMapping externalClientFileMapping;

	private File controllerRunDataDir = null;
	private AtomicInteger fileIndex = new AtomicInteger(0);
	private int reportImageWidth = 400;
	private Set<String> everBoundDevicesSN = new HashSet<>();
	private static String applicationPackage = null;
	private static String applicationVersion = null;

	private Map<String, Object> desiredCapabilities = null;
	private boolean managerReportSkip = false;

	public Map<String, ?> displayDump(String id, String attributesCSV) {
		try {
			setCommandLogLine(getSt(), "Display dump");
			getSt().setFrame(null);
			boolean focusExistingWindow = controllerUI.focusExistingWindow(attributesCSV, id);
			getSt().setStatus(focusExistingWindow);
			return buildResponse(0);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during displaying dump");
		}
	}

	public Map<String, ?> startAudioPlay(String path) {
		loginfo("Start audio play for: " + path);
		setCommandLogLine(getSt(), "Start audio play for: " + path);
		try {
			String audioPath = getLocalPathFromClientPath(path);
			DeviceDriver uiHandler = getUiHandler();
			// Returns the same response code as success when there is no device, without setting
			// the status to true.
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(5);
			Device device = (Device) uiHandler;
			device.startAudioPlay(audioPath);
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio start");
		}
		return buildResponse(5);
	}

	public Map<String, ?> stopAudioPlay() {
		loginfo("Stop audio playing");
		setCommandLogLine(getSt(), "Stop audio playing");
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(5);
			Device device = (Device) uiHandler;
			device.stopAudioPlay();
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio stop");
		}
		return buildResponse(5);
	}

	public Map<String, ?> waitForAudioPlayEnd(int timeOut) {
		loginfo("Wait for audio play to end");
		setCommandLogLine(getSt(), "Wait for audio play to end");
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(5);
			Device device = (Device) uiHandler;
			long s = System.currentTimeMillis();
			// Polls once per second while the device is local, the global stop flag is clear and
			// timeOut milliseconds have not passed; a non-local device returns at once. Status is
			// set to true even when the timeout ends the wait.
			while ((device.isLocal()) && !stop && ((System.currentTimeMillis() - s) <= timeOut))
				Thread.sleep(1000);

			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error in wait for audio play to end");
		}
		return buildResponse(5);
	}

	public Map<String, ?> startAudioRecording(String path) {
		loginfo("Start audio recording, to: " + path);
		setCommandLogLine(getSt(), "Start audio recording, to: " + path);
		try {
			String audioRecording = createFileMapping(path);
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(5);
			Device device = (Device) uiHandler;
			device.startAudioRecording(audioRecording);
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio start");
		}
		return buildResponse(5);
	}

	public Map<String, ?> stopAudioRecording() {
		loginfo("Stop audio recording");
		setCommandLogLine(getSt(), "Stop audio recording");
		String devName = null;
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(5);
			Device device = (Device) uiHandler;
			devName = device.getVersionString();
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio stop");
		}
		// Runs only after a successful lookup; with a null device name nothing is added.
		addAdditionalHeadlessInfo(getSt(), devName);
		return buildResponse(5);
	}

	/**
	 * A new error message is prepended to any existing one, separated by the platform line
	 * separator, so the newest error reads first.
	 */
	private void buildErrorMessage(String errMessage) {
		if (getSt().getErrorMessage() == null)
			getSt().setErrorMessage(errMessage);
		else
			getSt().setErrorMessage(errMessage + System.getProperty("line.separator") + getSt().getErrorMessage());
	}

	/**
	 * Set an error indicating that the required element was not found.
	 */
	private void buildElementNotIdentifiedErrorMessage(String value) {
		buildElementNotIdentifiedErrorMessage(value, null);
	}

	private void buildElementNotIdentifiedErrorMessage(String value, String zone) {
		buildElementNotIdentifiedErrorMessage(value, zone, null);
	}

	/**
	 * Set an error indicating that the required element was not found.
	 * 
	 * @param value
	 *            the name of the element that was not found
	 * @param zone
	 *            the zone of the element. Null will be ignored
	 * @param type
	 *            the type of the element. Null will be ignored
	 */
	private void buildElementNotIdentifiedErrorMessage(String value, String zone, String type) {
		// An existing non-empty error message is kept; the not-found text is only a fallback. The
		// XPath note is appended either way when the cause is an XPathExpressionException.
		if ((null == getSt().getErrorMessage()) || (getSt().getErrorMessage().isEmpty()))
			getSt().setErrorMessage("Element was not identified: " + (null == type ? "" : type + " ") + "'" + value
					+ "'" + (null == zone ? "" : (" at zone " + zone)));
		getSt().setElementFound(false);
		if ((getSt().getException() != null) && (getSt().getException().getCause() != null)
				&& (getSt().getException().getCause() instanceof XPathExpressionException))
			getSt().setErrorMessage(
					getSt().getErrorMessage() + System.getProperty("line.separator") + "Invalid XPath expression");
	}

	@Override
	public int getDefaultClickDownTime() {
		return defaultClickDownTime;
	}

	// Fields =====================================================================

	private int defaultClickDownTime = 100;
	private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();

	@Override
	public boolean ownsDeviceBySN(String deviceSN) {
		return activeDevicesSN.containsKey(deviceSN);
	}

	@Override
	public void bindDeviceBySN(String serialNumber) {
		// Both sets are updated under one lock so the active and ever-bound sets stay consistent
		// for concurrent binders. Binding again refreshes the stored timestamp.
		synchronized (activeDevicesSN) {
			activeDevicesSN.put(serialNumber, System.currentTimeMillis());
			everBoundDevicesSN.add(serialNumber);
		}
	}

	@Override
	public boolean unbindDeviceBySN(String serialNumber) {
		// Returns false when the serial number was not bound. Unlike binding it does not lock, and
		// everBoundDevicesSN keeps the entry.
		Long prev = activeDevicesSN.remove(serialNumber);
		return prev != null;
	}

	@Override
	public Collection<String> getActiveDevicesSerialNumbers() {
		// Returns a live view of the map keys, so later binds and unbinds show through to the
		// caller.
		return activeDevicesSN.keySet();
	}

	@Override
	@RpcHidden
	public synchronized File saveImage(Frame2 frame, ImageRenderer renderer, Map<String, Object> resultMap,
			String resultKey, boolean useThreadPool) {
		// Rendering happens before the directory check and before queuing, so only the finished
		// BufferedImage is handed to the background task.
		BufferedImage img = renderer.render(frame, shrinkImageInReportReport.get(), reportImageWidth);
		// File names come from a per-controller counter, e.g. 0.PNG, 1.PNG, so they never repeat
		// within one run directory even when writes finish out of order.
		File displayFile = new File(controllerRunDataDir, Integer.toString(fileIndex.getAndIncrement()) + ".PNG");

		if (!controllerRunDataDir.exists())
			controllerRunDataDir.mkdirs();

		if (useThreadPool) {
			// Wait while too many image writing tasks are pending
			for (int i = imageWritingTasks.getAndIncrement(); i >= MAX_IMAGE_WRITING_TASKS; i = imageWritingTasks.get())
				ThreadWaits.sleep(100);
			tasksExecutor.execute(new ImageWriteTask(this, displayFile, img));
		} else
			doSaveImage(displayFile, img);

		if (resultMap != null) {
			resultMap.put(resultKey, getRelativePath(displayFile.getAbsolutePath()));
			resultMap.put("img.width", Integer.toString(img.getWidth()));
			resultMap.put("img.height", Integer.toString(img.getHeight()));
			// We put also the screen size since the image might be reduced
			// and in that case we need the screen
			// size to calculate the right point to click in.
			if ((getUiHandler() != null) && (getUiHandler().getScreenSize2() != null)) {
				resultMap.put("screen.width", Integer.toString((int) getUiHandler().getScreenSize2().getWidth()));
				resultMap.put("screen.height", Integer.toString((int) getUiHandler().getScreenSize2().getHeight()));
			}
		}
		return displayFile;
	}

	public String generateNextReportTestDirectory(String testName) {
		return StudioConfig.legacyMode ? externalClientFileMapping.generateNextReportTestDirectory(testName) : testName;
	}

	private String createFileMapping(String path) {
		// Outside legacy mode, and for a null path, the path is returned unchanged.
		return (StudioConfig.legacyMode && (path != null)) ? externalClientFileMapping.createFileMapping(path) : path;
	}

	private void addAdditionalHeadlessInfo(CommandResult2 result, String devName) {
		addAdditionalHeadlessInfo(result, devName, false);
	}

	private void addAdditionalHeadlessInfo(CommandResult2 result, String deviceName, boolean isPassedCopy) {
		if (StudioConfig.legacyMode && (deviceName != null)) {
			externalClientFileMapping.addAdditionalHeadlessInfo(result, deviceName, isPassedCopy);
		}
	}

	private String saveToHeadlessDirectory(File displayFile) {
		return StudioConfig.legacyMode ? externalClientFileMapping.saveToHeadlessDirectory(displayFile)
				: displayFile.getAbsolutePath();
	}

	private String getClientPathFromLocalPath(String path) {
		// A null path is returned as is, even in legacy mode.
		if (StudioConfig.legacyMode && (path != null)) {
			String relativePath = getRelativePath(path);
			return externalClientFileMapping.findExternalClientPath(relativePath);
		} else {
			return path;
		}
	}

	private String getLocalPathFromClientPath(String path) {
		return StudioConfig.legacyMode ? externalClientFileMapping.resolveExternalFile(path) : path;
	}

	private void convertToAbsolutePath(ReportEntry reportEntry) {
		if (StudioConfig.legacyMode) {
			externalClientFileMapping.convertOutFilesToAbsolute(reportEntry.getOutFiles());
		}
	}

	private String convertToAbsolutePath(String logDir) {
		return StudioConfig.legacyMode ? externalClientFileMapping.convertToAbsolutePath(logDir) : logDir;
	}

	public String getRelativePath(String absoluteFile) {
		try {
			// Any mapping failure falls back to the absolute path and logs only a warning.
			return StudioConfig.legacyMode ? externalClientFileMapping.getRelativePath(absoluteFile) : absoluteFile;
		} catch (Exception e) {
			log.warn("Relative file not found to file: " + absoluteFile + " " + e.getMessage());
			return absoluteFile;
		}
	}

	private void addExternalClientToLocalMachineMapping(String logdir, String reportName) {
		if (StudioConfig.legacyMode) {
			externalClientFileMapping.addExternalClientToLocalMachineMapping(logdir, reportName);
		}
	}

	// ImageRender

	private BooleanPropertyValue shrinkImageInReportReport = new BooleanPropertyValue(
			ProjectProperty.SHRINK_REPORT_IMAGE, true);

	final void doSaveImage(File displayFile, BufferedImage img) {
		try {
			// The image is written to a "##" suffixed sibling and then renamed, so a reader never
			// sees a half-written PNG under the final name. If writing fails the rename may still
			// run and only logs a warning.
			File tmpFile = new File(displayFile.getParent(), displayFile.getName() + "##");
			if (ImageUtils.writeImage(img, tmpFile)) {
				log.debug("Done writing file: " + tmpFile);
			}
			if (!tmpFile.renameTo(displayFile)) {
				log.warn("Could not rename " + tmpFile.getAbsolutePath() + " to " + displayFile.getAbsolutePath());
			}
			saveToHeadlessDirectory(displayFile);

		} catch (IOException e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	@Override
	public void updatePostScreen() {
		// Does nothing unless a grabber is pending; it is cleared after processing so each grabbed
		// screen is processed once.
		if (prevGrabber == null)
			return;
		prevGrabber.finish();
		prevGrabber.processScreen(getScreenFrom(prevGrabber.getDriver(), false), this);
		prevGrabber = null;
	}

	private ScreenGrabber beWaitingForScreen(Map<String, Object> resultMap, ImageRenderer render) {
		DeviceDriver driver = DeviceManager.getInstance().getDevice(getAppTitle());
		// The wait time comes from the device battery level value and is added to now as the
		// grabber deadline in milliseconds.
		long timeToWait = driver.getBatteryLevel();
		return new ScreenGrabber(System.currentTimeMillis() + timeToWait, driver, resultMap, render);
	}

	private String textForNotSupportedOperationException(Exception e) {
		if (e != null) {
			String msg = e.getMessage();
			// Only this exact message is recognised; any other exception text gives null.
			if ((msg != null) && (msg.equals("This option is not supported on this device")))
				return "This option is not supported on this device";
		}
		return null;
	}

	/**
	 * Never returns null: a missing result object is logged with the caller's stack trace and
	 * replaced by a fresh one. Each non-null access also touches the result.
	 */
	final CommandResult2 getSt() {
		if (st == null) {
			// Thrown and caught only to log the stack trace of the caller
			try {
				throw new NullPointerException();
			} catch (NullPointerException e) {
				log.error("st variable is null", e);
				setSt(new CommandResult2());
			} // In case st is null we replace st with a new object.
		}
		else
			st.touch();
		return st;
	}

	private boolean mAppiumStMode = false;

	@Override
	@RpcHidden
	public void setAppiumStMode(){
		setSt(new CommandResult2());
		mAppiumStMode = true;
	}

	/**
	 * In Appium mode the result object set by setAppiumStMode is fixed and later replacements are
	 * ignored.
	 */
	private void setSt(CommandResult2 st){
		if (mAppiumStMode)
			return;
		this.st = st;
	}

	 /**
	  * disable st usage (all operation upon st will be ingored)
	  */
	private void disableSt(){
		if (mAppiumStMode)
			return;

		if (st == null)
			setSt(new CommandResult2());
		st.disable();
	}


	private void resetMonitoringData() {
		monitorStartTime = new Date();
		DeviceMonitorManager.getInstance().clearTestStates();
	}


	private void executeAndSetStatus(CommandExecutor task) {
		try {
			task.execute();
			getSt().setStatus(true);
		} catch (Throwable e) {
			// A null exception message leaves any earlier error message in place; the exception
			// and a false status are always recorded.
			String errorMsg = e.getMessage();
			if (null != errorMsg) {
				getSt().setErrorMessage(errorMsg);
			}
			getSt().setException(e);
			getSt().setStatus(false);
		}
	}

	@Override
	public void setCapabilities(Map<String, Object> capabilities)
	{
		desiredCapabilities = capabilities;
		// Reporting to the manager is skipped for either a Boolean TRUE or any value whose string
		// form is "true" ignoring case. Once set, the skip flag is never cleared here, even by
		// later capabilities without the key.
		if (capabilities != null && ("true".equalsIgnoreCase(String.valueOf(capabilities.get("report.ignore"))) || Boolean.TRUE==capabilities.get("report.ignore")))
		{
			log.info("result will not be sent to the manager");
			managerReportSkip = true;
		}
	}


	/**
	 * Built once from the WebDriverCommand values marked as post commands, keyed by command name.
	 */
	private static final Set<String> mAppiumCommandClearsElementCache = Arrays.stream(WebDriverCommand.values()).filter(command -> command.isPost).map(command -> command.commandName).collect(Collectors.toSet());

}
