package com.torlelin.image.agent;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.Recorder;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.DeviceManager;
import com.torlelin.image.ZoneController;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.appium.cache.ElementCache;
import com.torlelin.image.agent.cloud2.CloudServerController;
import com.torlelin.image.agent.commands.multitouch.generic.MultiGesture;
import com.torlelin.image.agent.report.DataCollectionReporter;
import com.torlelin.image.agent.report.ReportEntry;
import com.torlelin.image.agent.report.ReportStorage;
import com.torlelin.image.agent.report.ReporterFactory;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.Parameter2;
import com.torlelin.imagestudio.devicelog.LogFileWriter;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.PlatformType;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.monitor.energy.EnergyCsvManager;
import com.torlelin.report.model.TransactionTimer;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.ThreadWaits;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {
    // Fields
    private boolean mAppiumStMode = false;

    private static final int DEFAULT_TIME_OUT = 10000;
    private static final int OPERATIONS_LIMIT_FOR_EVALUATION_VERSION = 1000;
    private static final int THREAD_POOL_QUEUE_SIZE = 15;
    private static final int MIN_REBOOT_TIMEOUT = 40000;

    private static final Set<String> mAppiumCommandClearsElementCache;

    private static final int NO_OPTION = 0;
    private final static int INIT_OCR_PARAMS = 1;
    // execution context
    public ExecutionContext createExecutionContext() {
        return new ExecutionContext(this, this, getSt());
    }

    // build response options
    private final static int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isScreenChangeTrackingEnabled() ? 1 : 0) << 1;
    private final static int GET_MISSING_SCREEN = 0x4;
    private final static int SYNCHRONOUS_IMAGE_SAVING = 0x8;
    private final static int GENERATE_IMAGE = 0x10;
    /**
     * Bit 5 (0x20) follows the same rule as CHANGE_SCREEN_OPERATION: it is 0 unless screen-change
     * tracking was enabled when the class loaded.
     */
    private final static int SCROLL_TO_FIND_OPERATION = (ProjectManager.getInstance().isScreenChangeTrackingEnabled() ? 1 : 0) << 5;
    /**
     * INIT_OCR_PARAMS (0x1) plus GET_MISSING_SCREEN (0x4) gives 0x5.
     */
    private final static int DEFAULT_BUILD_RESPONSE = INIT_OCR_PARAMS | GET_MISSING_SCREEN;

    // wait for elements options
    private final static int WFE_NONE = 0x0;
    private final static int WFE_IGNORE_CASE = 0x1;
    private final static int WFE_IGNORE_LOC = 0x2;
    private final static int WFE_USE_LINE = 0x4;
    private final static int WFE_REUSE_DUMP = 0x8;

    private final static String END_TEST = "End Test";

    private static final Logger log = Logger.getLogger(Controller.class.getName());
    private final static ThreadPoolExecutor tasksExecutor;

    private static final int MAX_ALLOWED_REMOTE_FILE_SIZE = 10 * 1024 * 1024;

    private static boolean stop = false;
    static AtomicInteger imageWritingTasks = new AtomicInteger(0);

    public static ImageStudioApi controllerUI = new ControllerUIImpl();

    private int dragStartDelay = 0;
    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;
    private boolean inRun = false;
    private boolean supportCamera = false;
    private boolean ignoreAppProp = false;
    private boolean nonGestureCommandExecutedDuringGestureBuilding = false;
    private boolean ignoreOcrRecommendation = false;
    private boolean elementSendTextWithBackSpaceBefore = false;
    private boolean isDesktop = true;
    private boolean inRecovery = false;
    private boolean webAutoScroll = true;
    private boolean clientReleased = false;
    private boolean ocrIgnoreKeySensitive = true;
    private boolean currentlyVideoRecording = false;
    private DumpNode lastWebDump = null;
    private DumpNode lastDumpKeybord = null;
    private DumpNode lastDumpNonInstrumented = null;
    private MultiGesture multiGesture = null;
    private FrameRateLimiter speed = FrameRateLimiter.NORMAL;
    private Project project = null;
    private String clientID = null;
    private String language = null;
    private String defaultWebView = null;
    private DeviceGenericInfo deviceGenericInfo = null;
    private Dimension deviceScreenDimension = null;
    private LanguageProperties languageProperties = new LanguageProperties();
    private final Lock waitForDeviceLock = new ReentrantLock();
    private ExternalClientFileMapping externalClientFileMapping;
    private ScreenGrabber prevGrabber = null;
    private PropertyGroupRegistry storedProperties;
    private Date monitorStartTime = null;
    private ZoneController zoneController;
    private String appTitle1;
    private String projectBaseDirectory;
    private int appX = -1;
    private int appY = -1;
    private int appWidth = -1;
    private int appHeight = -1;
    private boolean focused = false;
    private CommandResult2 st = null;
    private File controllerRunDataDir = null;
    private AtomicInteger fileIndex = new AtomicInteger(0);
    private int videoFileIndex = 0;
    private int currentWindowId = -1;
    private Integer clickTimeout = Controller.DEFAULT_TIME_OUT;
    private ReportStorage reportCollector;
    private TransactionTimer mTxManager = new TransactionTimer();

    // Initializing Appium support.
    private final ElementCache mAppiumCache = new ElementCache();

    private int sensitivity = 0;
    private int ocrZoom = -1;
    private boolean ocrProcessAll = false;
    private String ocrTrainingPath = null;
    private String textColor = null;
    String textColor2 = null;
    private int reportImageWidth = 400;
    private boolean hybridClick = false;
    private boolean partiallyContained = false;
    private boolean onDeviceXPath = false;
    private Boolean showImageInReport = null; // simulate tri-state
    private Boolean showImageInReportOnlyWhenError = null; // simulate
    // tri-state
    private boolean addStepsToReport = true;
    private List<ReportEntry> reporters = null;

    private List<Parameter2> currentCommandParams = null;
    Set<String> monitoredApplications = null;
    private Set<String> everBoundDevicesSN = new HashSet<>();
    private LinkedHashMap<String, XPathListenerConfig> xpathListeners = new LinkedHashMap<>();
    private Map<String, EnergyCsvManager> energyMonitoringData = new HashMap<>();
    private static String applicationPackage;
    private static String applicationVersion;
    private DataCollectionReporter dataCollectionReporter = null;
    private boolean addDataCollectReporting = false;
    private Map<String, Object> desiredCapabilities = null;
    private boolean managerReportSkip = false;
    private String managerTestId = null;
    private String managerTestUrl = null;
    private boolean duringLockDevice = false;
    private ConcurrentHashMap<String, Long> activeDevicesSN = new ConcurrentHashMap<>();

    /**
     * The project field is still null at this point, so language properties are not loaded from it
     * during construction.
     */
    public Controller(String aClientID) {
        log.info("Creating controller for client: " + aClientID);
        if (project != null && project.getLanguageProperties() != null)
            languageProperties.load(project.getLanguageProperties());
        if (zoneController == null) {
            zoneController = new ZoneController(ZoneManager.getInstance());
            zoneController.setDriver(DeviceManager.getInstance().getDevice(null));
        }
        clientID = aClientID;
        storedProperties = new PropertyGroupRegistry(this);
        // Colons are replaced because the client ID becomes a directory name; for example
        // "host:8889" maps to "host_8889".
        String fixedClientID = aClientID.replaceAll(":", "_");
        controllerRunDataDir = new File(ControllerManager.RUN_DATA_DIR, fixedClientID);
        controllerRunDataDir.mkdir();

        // The file mapping exists only in legacy mode; otherwise ReportStorage receives null.
        if (com.torlelin.application.StudioConfig.legacyMode)
            externalClientFileMapping = new ExternalClientFileMapping(fixedClientID);
        reportCollector = new ReportStorage(externalClientFileMapping);
        monitorStartTime = new Date();
        monitoredApplications = new LinkedHashSet<>();
        if ("true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("use.dummy.reporter"))) {
            reporters = ReporterFactory.getInstance().createReporters("dummy");
            setReportFlags();
        }
    }

    @Override
    public String getClientID() {
        return clientID;
    }

    /**
     * Requests that the next command stops the execution.
     *
     * @param value True/False
     */
    public static void setStop(boolean value) {
        stop = value;
    }

    public boolean isInRun() {
        return inRun;
    }

    public void setInRun(boolean aInRun) {
        inRun = aInRun;
    }

    /**
     * Values prefixed with "ENCRYPT:" are decrypted. Null, unprefixed input and any decryption
     * failure all return the input as given, so callers always get a non-null string back for
     * non-null input and never an exception.
     */
    private static String encryptConvert(String password) {
        if (password != null && password.startsWith("ENCRYPT:")) {
            try {
                // substring(8) drops exactly the eight characters of the "ENCRYPT:" prefix.
                String decrypted = EncryptUtils.decrypt(password.substring(8), "<encryption-key>");
                if (!decrypted.startsWith("\0")) {
                    return password;
                }
                // Strip the leading NUL marker that the decrypted text must begin with. A
                // decrypted value without it is treated as not really encrypted, so the original
                // "ENCRYPT:"-prefixed string is returned unchanged.
                return decrypted.substring(1); // remove '\0' in the beginning
            } catch (Exception e) {
                log.error("Failed to process encrypted value", e);
            }
        }
        return password;
    }

    private static String getPointString(Point locationPoint) {
        if (locationPoint == null) {
            return null;
        }
        return Integer.toString(locationPoint.x) + "," + Integer.toString(locationPoint.y);
    }
    
    private String fixElementName(DeviceDriver ui, PlatformType platform, String elementName) {
        return ui.createCapture(languageProperties).resolveElementName(platform.toString(), elementName, ui.isBusy());
    }

    /**
     * Wraps a long message into lines of at most maxInLine characters, breaking at whitespace
     * where possible. Messages shorter than maxInLine come back untouched and without a trailing
     * newline. Wrapped output ends every kept line with "\n", so a 25-character message with
     * maxInLine 10 becomes three or so lines, each followed by a newline.
     */
    public static String handleLongExceStr(String msg, int maxInLine) {
        String res = "";
        if (msg.length() >= maxInLine) {
            // The first alternative takes up to maxInLine characters ending at whitespace or end
            // of input; the second takes a hard cut of up to maxInLine characters when no such
            // break exists, so a single word longer than the limit is still split rather than
            // looping.
            String regex = "(.{1," + maxInLine + "}(?:\\s|$))|(.{0," + maxInLine + "})";
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            Matcher m = p.matcher(msg);
            while (m.find()) {
                // The second alternative can match an empty string, and whitespace-only chunks
                // appear between breaks; both are dropped so the result holds no blank lines.
                if (m.group() != null && !m.group().trim().isEmpty()) {
                    res += m.group() + "\n";
                }
            }
        } else {
            res = msg;
        }
        return res;
    }

    private String getClientId() {
        return clientID;
    }

    @Override
    public void initCommandParams() {
        setSt(new CommandResult2());
    }

    @Override
    public void preExecutionChecking(String commandName) {
        // Once set, the flag stays true: the first non-gesture command issued while a gesture is
        // being built is logged, and later commands are not checked again.
        if (!nonGestureCommandExecutedDuringGestureBuilding) {
            nonGestureCommandExecutedDuringGestureBuilding = (null != multiGesture)
                    && !MultiGesture.isGestureCommand(commandName);

            if (nonGestureCommandExecutedDuringGestureBuilding)
                log.error("StartGesture was executed without performGesture. "
                        + "Executing a non-gesture command while building a gesture(between starting and performing a gesture) is not allowed. "
                        + "Method name: " + commandName);
        }

    }

    @Override
    public void postExecutionChecking(String commandName) {
        // In Appium mode only the listed commands invalidate cached elements. Otherwise every
        // command except the three read-only ones below clears the cache, so element references
        // never survive an action that may have changed the screen.
        if (mAppiumStMode) {
            if (mAppiumCommandClearsElementCache.contains(commandName)) {
                clearAppiumCache();
            }
        } else {
            if (!"elementGetProperty".equalsIgnoreCase(commandName) &&
                    !"elementGetText".equalsIgnoreCase(commandName) &&
                    !"findElements".equalsIgnoreCase(commandName)) {
                clearAppiumCache();
            }
        }
    }

    private void clearAppiumCache() {
        if (mAppiumCache != null) {
            mAppiumCache.clearCache();
        }
    }

    @Override
    @RpcHidden
    public void aboutToExecute(String commandName, Command2 command, List<Parameter2> parameters) {
        log.trace("about to execute: " + commandName);
        currentCommandParams = parameters;

    }

    private void overwriteCommandLogLine(CommandResult2 st, String msg) {
        st.overwriteLogLine(msg);
        setCommandLineAtReflectionAndVideo(msg);
    }

    private void setCommandLogLine(CommandResult2 st, String msg) {
        st.setLogLine(msg);
        setCommandLineAtReflectionAndVideo(msg);
    }

    private void appendLogLine(CommandResult2 st, String msg) {
        st.appendLogLine(msg);
        setCommandLineAtReflectionAndVideo(msg);
    }

    /**
     * Mirrors the command text onto the device screen window and any open video recorder. A
     * detached device only logs a warning, so log-line updates never fail a command.
     */
    private void setCommandLineAtReflectionAndVideo(String command) {
        DeviceDriver ui = null;
        try {
            ui = getUiHandler();
        } catch (InternalException e) {
            // if device is not attached.
            log.warn("The device is offline");
        }
        if (ui != null && ui instanceof Device) {
            if (((Device) ui).getScreenState() != null) {
                ((Device) ui).getScreenState().setStatusMessage(command);
            }
            Recorder r = (Recorder) DialogRegistry.getInstance().get2(((Device) ui).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
            if (r != null)
                r.setMessage(command);
        }
    }

    private void showCommandLogLineOnReleasedDevice(Device d) {
        if (d != null && d.getScreenState() != null) {
            // The status message is cleared on a pool thread after a two-second pause, so the last
            // command text stays visible briefly without blocking the caller.
            tasksExecutor.execute(() -> {
                final ControlWindow scw = d.getScreenState();
                if (scw != null) {
                    ThreadWaits.sleep(2000L);
                    scw.setStatusMessage("");
                }
            });
        }
    }

    @Override
    public String getAppTitle() {
        // The "desktop" title is returned as is. Any other title must still match a device that is
        // ready, open or in an unknown state, otherwise null is returned.
        if (appTitle1 != null && !appTitle1.equals("desktop")) {
            boolean verified = verifyAppTitle(appTitle1);
            if (!verified) {
                log.debug("appTitle " + appTitle1 + " can not be verified.");
                return null;
            }
        }
        return appTitle1;
    }

    /**
     * A device listed in the registry counts when its full name matches and its status is Ready,
     * Open or Unknown. Failing that, a driver found by title counts when it is not a Device at
     * all, or when it is a Device in one of those same states.
     */
    private boolean verifyAppTitle(String appTitle) {
        if (appTitle == null) {
            return false;
        }

        boolean res = false;
        for (Device selectedDevice : DeviceRegistry.getInstance().getDevices()) {
            if (selectedDevice.getFullName().equals(appTitle) &&
                    (selectedDevice.getStatus() == DeviceStatus.Ready ||
                            selectedDevice.getStatus() == DeviceStatus.Open ||
                            selectedDevice.getStatus() == DeviceStatus.Unknown)) {
                res = true;
            }
        }

        if (!res) {
            DeviceDriver ui = DeviceManager.getInstance().getDevice(appTitle);
            if (ui != null) {
                if (ui instanceof Device) {
                    Device selectedDevice = (Device) ui;
                    if (selectedDevice.getStatus() == DeviceStatus.Ready ||
                            selectedDevice.getStatus() == DeviceStatus.Open ||
                            selectedDevice.getStatus() == DeviceStatus.Unknown) {
                        res = true;
                    }
                } else {
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Called first by commands so a pending stop or an exhausted evaluation licence aborts them
     * before any device work. The stop request is consumed here, so only the next command is
     * interrupted, not every later one.
     */
    private void checkStop() {
        if (LicenseManager3.getCurrentLicense().isEvaluation()) {
            // The limit applies only when a client ID is set; with an evaluation licence past 1000
            // operations every such call throws.
            if (clientID != null && LicenseManager3.getCurrentLicense().getOperationCount() > OPERATIONS_LIMIT_FOR_EVALUATION_VERSION) {
                throw new SeeTestInternalError(
                        "You are currently using an evaluation version that is limited in the number of operations that can be performed");
            }
        }
        if (stop) {
            stop = false;
            throw new StopException();
        }
    }

    /**
     * Only remote devices can be sent a call. Local devices and non-device drivers get an
     * internal-error response, and any exception is turned into a failed status with its message.
     */
    public Map<String, ?> receiveIncomingCall(String number, int delay) {
        checkStop();
        setCommandLogLine(getSt(), "Receive Incoming Call");
        try {
            DeviceDriver ui = getUiHandler();
            if (ui instanceof Device) {
                DeviceInfo deviceInfo = ((Device) ui).getDeviceInfo();
                if (deviceInfo == null) {
                    throw new Exception("Could not get device info");
                }
                if (deviceInfo.isRemote()) {
                    String key = deviceInfo.getSerialNumber();
                    CloudServerController.CONTROLLER.configureSim(key, number, delay);
                    getSt().setStatus(true);
                    return buildResponse(DEFAULT_BUILD_RESPONSE);
                } else {
                    return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not initiate call, device is local.", InternalException.INTERNAL_ERROR), "Device is local");
                }
            } else {
                return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not initiate call, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
            }
        } catch (Exception e) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to initiate call " + e.getMessage());
            return buildExceptionResponse(e, getSt().getErrorMessage());
        }
    }

    /**
     * Same rules as receiveIncomingCall: remote devices only, and failures are reported through
     * the response rather than thrown.
     */
    public Map<String, ?> receiveIncomingSMS(String senderNo, String message) {
        checkStop();
        setCommandLogLine(getSt(), "Receive Incoming SMS");
        try {
            DeviceDriver ui = getUiHandler();
            if (ui instanceof Device) {
                DeviceInfo deviceInfo = ((Device) ui).getDeviceInfo();
                if (deviceInfo == null) {
                    throw new Exception("Could not get device info");
                }
                if (deviceInfo.isRemote()) {
                    String key = deviceInfo.getSerialNumber();
                    CloudServerController.CONTROLLER.updateProfile(key, senderNo, message);
                    getSt().setStatus(true);
                    return buildResponse(DEFAULT_BUILD_RESPONSE);
                } else {
                    return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not initiate SMS, device is local.", InternalException.INTERNAL_ERROR), "Device is local");
                }
            } else {
                return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not initiate SMS, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
            }
        } catch (Exception e) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to initiate SMS " + e.getMessage());
            return buildExceptionResponse(e, getSt().getErrorMessage());
        }
    }

    public Map<String, ?> getNVProfiles() {
        checkStop();
        setCommandLogLine(getSt(), "get NV profiles");
        try {
            String[] profileNames = CloudServerController.CONTROLLER
                    .getNvProfiles().stream()
                    .map(CloudServerNVProfile::getName)
                    .toArray(String[]::new);
            getSt().setStringArray(profileNames);
            getSt().setStatus(true);
            getSt().setBooleanResult(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Exception e) {
            getSt().setStatus(false);
            getSt().setBooleanResult(false);
            getSt().setErrorMessage("Failed to retrieve NV profiles, " + e.getMessage());
            return buildExceptionResponse(e, getSt().getErrorMessage());
        }
    }

    @Override
    public Map<String, ?> getDeviceLog() {
        String deviceName = null;
        try {
            checkStop();
            DeviceDriver ui = getUiHandler();
            if (ui instanceof Device) {
                Device d = (Device) ui;
                deviceName = (d.getDeviceInfo() != null) ? d.getDeviceInfo().getName() : "";
                String path = "";
                // Only the first reporter's directory is used. When there are no reporters, or the
                // first one has no directory, the per-user device_logs folder is used instead.
                if (reporters != null && reporters.get(0).getReportDirectory() != null) {
                    path = reporters.get(0).getReportDirectory().getAbsolutePath();

                } else {
                    path = getDeviceLogDirectory();
                }
                String modelName = d.getModelName();
                File logFile = new File(path, modelName);
                // Appending System.nanoTime() avoids overwriting a log from an earlier call that
                // used the same model name.
                if (logFile.exists()) {
                    modelName = modelName + "_" + System.nanoTime();
                    logFile = new File(path, modelName);
                }
                path = logFile.getAbsolutePath();
                // The response is built and the path returned even when permission is denied; only
                // the status shows the failure.
                if (!d.hasPermission(path)) {
                    setCommandLogLine(getSt(), "Failed to get log file for device: " + deviceName + " See system log for details");
                    getSt().setStatus(false);
                } else {
                    setCommandLogLine(getSt(), "Get device log for device: " + deviceName);
                    getSt().setStatus(true);
                }

                Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
                map.put("path", getRelativePath(path));
                return map;
            } else {
                setCommandLogLine(getSt(), "Get device log of current device");
                return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
            }
        } catch (Throwable t) {
            setCommandLogLine(getSt(), "Get device log for device: " + deviceName);
            return buildExceptionResponse(t, "Failed to get device log for device: " + deviceName);
        }
    }

    private String getDeviceLogDirectory() {
        // Outside legacy mode the directory is placed under the user's home folder, for example
        // ~/seetest-reports/device_logs.
        String reportDir = com.torlelin.application.StudioConfig.legacyMode ? externalClientFileMapping.getSessionDirectory() : System.getProperty("user.home");
        File reportFile = new File(reportDir, "seetest-reports");
        File logDir = new File(reportFile, "device_logs");
        if (!logDir.exists())
            logDir.mkdirs();
        return logDir.getAbsolutePath();
    }

    public Map<String, ?> startLoggingDevice(String path) {
        checkStop();
        DeviceDriver ui = getUiHandler();
        if (ui instanceof Device) {
            String filePath = null;

            Device d = (Device) ui;
            String deviceName = (d.getDeviceInfo() != null) ? d.getDeviceInfo().getName() : "";
            setCommandLogLine(getSt(), "Start writing device log for " + deviceName);
            // An empty or null path returns early with an error message only; the status is left
            // as it was.
            if (path == null || path.isEmpty()) {

                getSt().setErrorMessage("Failed to start logging for device: " + deviceName + ". Must provide path to file or directory");
                return buildResponseWithSt(getSt(), INIT_OCR_PARAMS);
            }

            path = createFileMapping(path);
            filePath = LogFileWriter.start(d, path, false);

            if (filePath == null || filePath.isEmpty()) {
                getSt().setErrorMessage("Failed to start logging for device: " + deviceName + ". see SeeTest log for details");
                getSt().setStatus(false);
            } else {
                getSt().setText("Writing device log to " + filePath);
                getSt().setStatus(true);
            }
        } else {
            setCommandLogLine(getSt(), "Start writing device log to file");
            return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not get device log, Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
        }

        return buildResponse(INIT_OCR_PARAMS);
    }

    public Map<String, ?> stopLoggingDevice() {
        checkStop();

        String path;
        setCommandLogLine(getSt(), "Stop writing device log");
        // The checks below call getUiHandler again; the handler is assumed to stay the same
        // between the type check and the cast.
        if (!(getUiHandler() instanceof Device)) {
            return buildInternalExceptionResponse(getSt(), new InternalException(null, "Can not get device log. Not a device.", InternalException.INTERNAL_ERROR), "No device defined");
        }
        Device d = (Device) getUiHandler();
        path = LogFileWriter.stop(d);

        addAdditionalHeadlessInfo(getSt(), path);

        getSt().setText(getClientPathFromLocalPath(path));
        getSt().setStatus(true);
        return buildResponse(INIT_OCR_PARAMS);
    }

    @Override
    public Map<String, ?> clearDeviceLog() {
        setCommandLogLine(getSt(), "Clear Device Log");
        try {
            checkStop();
            DeviceDriver ui = getUiHandler();
            ui.clearDeviceLog();
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to clear device log");
        }
        getSt().setStatus(true);
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> shake() {
        setCommandLogLine(getSt(), "Shake the device");
        try {
            checkStop();
            DeviceDriver ui = getUiHandler();
            ui.shake();
        } catch (Throwable e) {
            getSt().setStatus(false);
            return buildExceptionResponse(e, "Failed to shake the device");
        }
        getSt().setStatus(true);
        // Shake may change the screen, so the screen-change flag is included in the response
        // options.
        return buildResponse(INIT_OCR_PARAMS
                | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    @Override
    public Map<String, ?> setDevice(String aDeviceName) {
        return setApplicationTitle(aDeviceName);
    }
}
