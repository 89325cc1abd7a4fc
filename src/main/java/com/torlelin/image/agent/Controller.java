package com.torlelin.image.agent;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.Recorder;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.DeviceDriver;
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
import com.torlelin.testing.OcrSupport;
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
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceType;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.imagestudio.model.FileProject;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Platform2;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import javax.swing.SwingUtilities;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import com.torlelin.device.DeviceController;
import com.torlelin.device.HybridWebElement;
import com.torlelin.image.ElementRecord;
import com.torlelin.image.FileImageItem;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.appiphone.uinative.TextDumper;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.settings.DefaultSettings;
import com.torlelin.utils.JSResult;
import java.awt.Color;
import java.util.ArrayList;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.WebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.screen.Frame2;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageSearchState;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.wp.CoordinateElementLocator;
import com.torlelin.image.ocr.OcrMatch;
import com.torlelin.imagestudio.loglevel.LogLevel;
import javax.xml.xpath.XPathExpressionException;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.agent.appium.ElementCountWaiter;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardsCommand;
import com.torlelin.image.agent.commands.sim.SetSimCardCommand;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.utils.StringHelper;
import java.util.Iterator;
import org.apache.commons.lang3.time.StopWatch;
import org.w3c.dom.Document;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.locator.SearchOptionsFactory;
import com.torlelin.imagestudio.model.XPathUtils;
import com.torlelin.utils.Resources;
import com.google.common.collect.Collections2;
import org.python.google.common.collect.Lists;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.wp.elements.WPElement;
import com.torlelin.imagestudio.command.Direction;
import com.torlelin.ui.element.FiniteLine;
import java.util.LinkedList;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.image.agent.appiphone.IosDevice;
import com.torlelin.image.agent.commands.ElementCommandContext;
import com.torlelin.image.FailureResult;
import com.torlelin.image.agent.commands.picker.PickerCommand;
import com.torlelin.image.agent.commands.picker.PickerCommandFactory;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import java.util.Optional;
import com.torlelin.device.DeviceCategory;
import com.torlelin.image.network.NetworkConditionsManager;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.LocationProvider;
import com.torlelin.device.AdbManager;
import com.torlelin.device.SecurityModeSettable;
import com.torlelin.image.agent.appiphone.IosAgentListener;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.image.WindowsDevice;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneRegistry;
import com.torlelin.licenseutil.LicenseInfo;
import com.torlelin.recorder.ScreenshotFactory;
import com.torlelin.utils.ExceptionFormatter;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressMonitor2;
import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.http.client.utils.URIBuilder;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.agent.cloud2.CloudServerConfigStore;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.report.PassFailReporter;
import com.torlelin.image.agent.report.ReporterData;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.manager.client.ManagerFileType;
import com.torlelin.manager.client.ManagerServerInteractions;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.TempFileManager;
import java.net.URL;
import java.util.Properties;
import javax.imageio.ImageIO;
import org.apache.commons.lang3.StringUtils;
import com.torlelin.device.instrumentation.android.KeyStoreData;
import com.torlelin.device.instrumentation.android.KeystoreUtils;
import com.torlelin.image.agent.commands.application.InstallCommand;
import com.torlelin.image.agent.commands.app.OpenApplicationCommand;
import com.torlelin.imagestudio.model.BooleanPropertyValue;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.device.simulator.SimulatorReleaser;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.WebViewDumper;
import com.torlelin.utils.SupportDataCollector;
import com.torlelin.image.layoutTest.ElementKey;
import com.torlelin.image.layoutTest.LayoutTest;
import com.google.gson.Gson;
import java.io.FileInputStream;
import javax.xml.bind.DatatypeConverter;
import org.apache.commons.io.IOUtils;
import com.torlelin.CommandExecutor;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.torlelin.imagestudio.ErrorLogger;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import com.torlelin.device.DeviceManager;

@SuppressWarnings("unchecked")
public class Controller implements ElementQuery, AgentCommands {
    // Fields
    private boolean mAppiumStMode = false;

    private static final int DEFAULT_TIME_OUT = 10000;
    private static final int OPERATIONS_LIMIT_FOR_EVALUATION_VERSION = 1000;
    private static final int THREAD_POOL_QUEUE_SIZE = 15;
    private static final int MIN_REBOOT_TIMEOUT = 40000;


	/**
	 * Built once from the WebDriverCommand values marked as post commands, keyed by command name.
	 */
	private static final Set<String> mAppiumCommandClearsElementCache = Arrays.stream(WebDriverCommand.values()).filter(command -> command.isPost).map(command -> command.commandName).collect(Collectors.toSet());

    private static final int NO_OPTION = 0;
    private final static int INIT_OCR_PARAMS = 1;
    // execution context
    public ExecutionContext createExecutionContext() {
        return new ExecutionContext(this, this, getSt());
    }

    // build response options
    private final static int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
    private final static int GET_MISSING_SCREEN = 0x4;
    private final static int SYNCHRONOUS_IMAGE_SAVING = 0x8;
    private final static int GENERATE_IMAGE = 0x10;
    /**
     * Bit 5 (0x20) follows the same rule as CHANGE_SCREEN_OPERATION: it is 0 unless posting images in the
     * report was enabled when the class loaded.
     */
    private final static int SCROLL_TO_FIND_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 5;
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

	/**
	 * Core size 0 with a 60 second keep-alive lets all worker threads exit when idle; at most one
	 * thread per processor runs, and up to 15 tasks wait in the bounded queue before execute
	 * rejects further ones.
	 */
	private static final ThreadPoolExecutor tasksExecutor = new ThreadPoolExecutor(0,
			Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(THREAD_POOL_QUEUE_SIZE));

    private static final int MAX_ALLOWED_REMOTE_FILE_SIZE = 10 * 1024 * 1024;

    private static boolean stop = false;
    static AtomicInteger imageWritingTasks = new AtomicInteger(0);

    public static ImageStudioApi controllerUI = new ImageStudioBridge();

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
    private DumpNode lastNativeDump = null;
    private DumpNode lastDumpNonInstrumented = null;
    /** gesture being built between startMultiGesture and performMultiGesture */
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
    private String appTitle;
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
    /**
     * Milliseconds to wait for an element before giving up. Element-based flick, drag-drop and
     * swipe-to-find all use it.
     */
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
    String secondTextColor = null;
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
    /**
     * A set of device serial numbers that were ever bound to this controller
     */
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
	private static final int MAX_IMAGE_WRITING_TASKS = 15;
	private static OcrSupport ocrSupport = null;

	// ImageRender

	private BooleanPropertyValue shrinkImageInReportReport = new BooleanPropertyValue(
			ProjectProperty.SHRINK_REPORT_IMAGE, true);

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
            zoneController.setScreenProvider(com.torlelin.image.DeviceManager.getInstance().getDevice(null));
        }
        clientID = aClientID;
        storedProperties = new PropertyGroupRegistry(this);
        // Colons are replaced because the client ID becomes a directory name; for example
        // "host:8889" maps to "host_8889".
        String fixedClientID = aClientID.replaceAll(":", "_");
        controllerRunDataDir = new File(ControllerManager.runDataDir, fixedClientID);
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
        return ui.createCapture(languageProperties).convert(platform.toString(), elementName, ui.isBusy());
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
            Recorder r = (Recorder) DialogRegistry.getInstance().getDialog(((Device) ui).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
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
        if (appTitle != null && !appTitle.equals("desktop")) {
            boolean verified = verifyAppTitle(appTitle);
            if (!verified) {
                log.debug("appTitle " + appTitle + " can not be verified.");
                return null;
            }
        }
        return appTitle;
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
        for (Device selectedDevice : DeviceManager.getInstance().getDevices()) {
            if (selectedDevice.getFullName().equals(appTitle) &&
                    (selectedDevice.getStatus() == DeviceStatus.Ready ||
                            selectedDevice.getStatus() == DeviceStatus.Open ||
                            selectedDevice.getStatus() == DeviceStatus.Unknown)) {
                res = true;
            }
        }

        if (!res) {
            DeviceDriver ui = com.torlelin.image.DeviceManager.getInstance().getDevice(appTitle);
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
                    CloudServerController.CONTROLLER.initiateCall(key, number, delay);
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
                    CloudServerController.CONTROLLER.initiateSms(key, senderNo, message);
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
                // The response is built and the path returned even when the log is not written; only
                // the status shows the failure.
                if (!d.writeLog(path)) {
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
	

	public Map<String, ?> closeDeviceReflection() {
		checkStop();
		setCommandLogLine(getSt(), "Close device reflection: " + getAppTitle());
		getSt().setStatus(true);
		getUiHandler().hideWindow();
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
		
	private String stopVideo(boolean isSingle) {
		String videoName = null;
		Recorder videoCore;
		
		// In single mode the screen-update delay is waited out before the recording is stopped.
		// Otherwise the first device that has a recorder is stopped and supplies the name.
		if(isSingle) {
			DeviceDriver handler = getUiHandler();
 			videoCore = (Recorder) DialogRegistry.getInstance()
					.getDialog(((Device)handler).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);			
			if (videoCore != null) {
				ThreadWaits.sleep(((Device) handler).getBatteryLevel());
				videoName = videoCore.stop();
			}
		}
		else {		
			for (Device dcd : DeviceManager.getInstance().getDevices()) {
				videoCore = (Recorder) DialogRegistry.getInstance().getDialog(dcd.getDeviceInfo().getSerialNumber(),
						DialogType.VideoCore);
				if (videoCore != null) {
					videoName = videoCore.stop();
					break;
				}
			}
		}
		return videoName;
	}

	public Map<String, ?> setLocation(String latitude, String longitude) {
		String commandName = "Set Location to " + String.format("%s, %s", latitude, longitude);
		
		setCommandLogLine(getSt(), commandName);
		try {
			getUiHandler().setLocation(new com.torlelin.utils.GeoLocation(latitude, longitude));
			getSt().setStatus(true);
			// With screen change reporting enabled the flags are 1|2|4 = 7, otherwise 5.
			// CHANGE_SCREEN_OPERATION is fixed when the class is loaded.
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch(Exception e){
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}
	
	public Map<String, ?> clearLocation() {
		String commandName = "Clear Location";
		
		setCommandLogLine(getSt(), commandName);
		try {
			getUiHandler().clearLocation();
			getSt().setStatus(true);
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch(Exception e){
			getSt().setStatus(false);
			return buildExceptionResponse(null, e.getMessage());
		}
	}
		
	public Map<String, ?> startVideoRecord() {
		loginfo("Start video recording for: " + appTitle);
		String commandName = "Start video recording on device: " + appTitle;
		setCommandLogLine(getSt(), commandName);

		DeviceDriver driver = getUiHandler();
		
		Recorder videoCore = (Recorder) DialogRegistry.getInstance()
				.getDialog(((Device)driver).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
		// Only handlers that are video devices can register a recorder on demand.
		if (null == videoCore && driver instanceof AbstractDevice) {
			((AbstractDevice)driver).registerVideoCore();
			videoCore = (Recorder) DialogRegistry.getInstance()
					.getDialog(((Device)driver).getDeviceInfo().getSerialNumber(), DialogType.VideoCore);
		}
		
		if (videoCore != null) {
			videoCore.start(null);
			getSt().setStatus(true);
		}
		// The flag is set even when no recorder could be found or registered.
		currentlyVideoRecording = true;
		
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	private String copyVideoFile(String videoPath) {
		File f = new File(videoPath);
		// Returns null when the file is missing. It returns the original path when there is no
		// report directory or the copy fails.
		if (f.exists()) {
			if (reporters != null && !reporters.isEmpty() && reporters.get(0).getReportDirectory() != null) {

				String extension = FilenameUtils.getExtension(f.getAbsolutePath());
				// The index grows with each moved file, giving names like video_0.mp4 and then
				// video_1.mp4.
				File newF = new File(reporters.get(0).getReportDirectory(), "video_" + videoFileIndex++ + "." + extension);
				if (!f.renameTo(newF)) {
					try {
						// If renaming fails, copy the file instead.
						FileUtils.copyFile(f, newF);
					} catch (IOException e) {
						log.error("Could not copy video " + f + " into " + newF,e);
						return videoPath;
					}
				}
				return newF.getAbsolutePath();
			}
		} else {
			// No video file exist
			return null;	
		}
		
		return videoPath;
	}
	
	public Map<String, ?> stopVideoRecord() {
		CommandResult2 result = new CommandResult2();
		
		disableSt();
		
		loginfo("Stop video recording for: " + appTitle);
		setCommandLogLine(result, "Stop video recording on device: " + appTitle);
 
		String videoPath;
		
		currentlyVideoRecording = false;
		videoPath = stopVideo(true);
		// With no recording the path is left empty and the result keeps its default status.
		if (videoPath == null) {
			// No recording;
			videoPath = "";
		} else  {
			videoPath = copyVideoFile(videoPath);
			result.setStatus(true);
			result.setText(getRelativePath(videoPath));
			addAdditionalHeadlessInfo(result, videoPath);
		}
		
		// Gives the recorder a second after stopping before the response is sent.
		ThreadWaits.sleep(1000L);
		return buildResponseWithSt(result, DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> setApplicationTitle(String newTitle) {
		if (Platform2.isOsx()) {
			bringAppToFrontOnMac();
		}
		DeviceDriver driver;
		CommandResult2 result = new CommandResult2();
		disableSt();
		if (duringLockDevice) {
			result.setReportable(false);
		}
		String oldTitle = appTitle;
		if(newTitle != null && newTitle.equals(appTitle)){
			setCommandLogLine(result, appTitle + " already set");
			result.setStatus(true);
			return buildResponseWithSt(result, DEFAULT_BUILD_RESPONSE);
		}
		loginfo("Set device to: " + newTitle);

		if (getUiHandler() instanceof Device) {
			if (((Device)getUiHandler()).getScreenState() != null) ((Device)getUiHandler()).getScreenState().setStatusMessage("This device is no longer in focus");
			showCommandLogLineOnReleasedDevice((Device)getUiHandler());
		}
		
		// Set only for device clients. It is cleared once released on success so the finally block
		// does not unlock it a second time.
		Lock bindDeviceLock = null;
		try {
			driver = com.torlelin.image.DeviceManager.getInstance().getDevice(newTitle);
			if (null == driver) {
				throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
			}
			// Devices are synchronized on themselves, other handlers on the previous title
			synchronized (driver instanceof Device ? driver : oldTitle != null ? oldTitle : new String()) {
			
			if (driver instanceof Device) {
				Device device = (Device) driver;
				bindDeviceLock = device.getLock();
				ControllerManager.getInstance().bindDevice(this, device);
				DeviceManager.getInstance().registerDeviceForUse(device, true);
				isDesktop = false;
			} else {
				isDesktop = true;
			}
			enforceLicense(driver);

			// The new title is stored before the checks below so getAppTitle and the reporters see
			// it. The catch block puts the previous title back on any failure.
			appTitle = newTitle;
			if (null == getAppTitle()) {
				throw new InternalException(null, "The device: " + newTitle + " is not connected!", InternalException.DEVICE_INTERACTION);
			}

			setCommandLogLine(result, "Set device to: " + newTitle);
			if (reporters != null) {
				for (ReportEntry reporter : reporters) {
					reporter.setApplicationTitle(appTitle);
				}
			}
			// A new device starts with no selected window.
			currentWindowId = -1;
			
			if(driver instanceof Device){
				Device dcd = (Device) driver;
				// A recovery exception from releaseResources is handled in place and does not
				// abort the switch.
				handleUnstableDevice((Device) driver);
				if (dcd.getStatus() == DeviceStatus.Open) {
					SwingUtilities.invokeLater(new ShowDeviceTask(this, dcd));
				}
			}

			zoneController.setScreenProvider(driver);
			// reset error message
			result.setErrorMessage(null);
			result.setException(null);
			Rectangle appDimension = null;
			
			if (getAppTitle() != null && getAppTitle().startsWith("wp:")) {   //WPDevice
				WPDeviceImpl wpDevice = ((WPDeviceImpl)getUiHandler());
				if (!wpDevice.isAvailable()) {
					throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
				}
				if (wpDevice.isConnected()) {
					WPDeviceManager.getInstance().setActiveDevice(wpDevice);
					winActivate(result);
				} else {
					wpDevice.connect();
					if (wpDevice.isConnected()) {
						winActivate(result);
					}
				}
				result.setStatus(true);
			} else {
				winActivate(result);
				if (this.getAppTitle() != null && !this.getAppTitle().equals("desktop")) {
					try {
						appDimension = getUiHandler().getElementBounds(this.getAppTitle());
					} catch (@SuppressWarnings("unused") Exception e) {
						/* required because getElementBounds throw exception if bridge is not found*/
						appDimension = new Rectangle();
						log.info("No bridge bridge was found on the device next command should be launch - task:...");
					}
				} else {
					Dimension scSize = Toolkit.getDefaultToolkit().getScreenSize();
					appDimension = new Rectangle(0, 0, scSize.width, scSize.height);
				}

				// Zero-sized bounds mean the window or bridge was not found. iOS apps are exempt
				// and report success whatever setWindowPosition returns.
				if (appDimension.width != 0 || appDimension.height != 0
						|| (getUiHandler().getDeviceType() == DeviceType.IOS_APP)) {
					log.info("SetApplicationTitle, win size:" + appDimension);
					if (!setWindowPosition(appDimension)) {
						result.setStatus(false);
						result.setErrorMessage("Failed to find window with title: " + newTitle);
					} else {
						result.setStatus(true);
					}
					// For iOS apps a positioning failure is not surfaced as an error.
					if(getUiHandler().getDeviceType()==DeviceType.IOS_APP){
						result.setErrorMessage(null);
						result.setException(null);
					}
				} else if (com.torlelin.device.DeviceManager.getInstance().getDevices().size()<1) {
					throw new InternalException(null, "No device is associated with the project" , InternalException.DEVICE_INTERACTION);
				} else {
					throw new InternalException(null, "Failed to identify device " + newTitle , InternalException.DEVICE_INTERACTION);
				}
			}
			// Cleared so a stale size never survives a device switch. It is refilled only when a
			// screen image is captured.
			deviceScreenDimension = null;
			if (getUiHandler() instanceof Device) {
				deviceGenericInfo = DeviceInfoProvider.getInstance().getGenericInfo((Device)getUiHandler());
				result.setText(deviceGenericInfo.toString());
				// Windows Phone devices get no wake gesture and no initial screenshot.
				if (!getAppTitle().startsWith("wp:")) {
					if (getUiHandler().getDeviceType() == DeviceType.ANDROID) {
						((BaseDevice2)getUiHandler()).getAgent().setSleeping(false);
						getUiHandler().performGesture("{WAKE}", null, -1, false, 0, 0);
					}
					result.setScreenImage(getScreen(true));
					if (result.getScreenImage()!=null) {
						deviceScreenDimension = new Dimension(result.getScreenImage().getWidth(),result.getScreenImage().getHeight());
					}
				}
			}
			// Released here, before the response is built, so other commands can take the device.
			if (bindDeviceLock != null) {
				bindDeviceLock.unlock();
				bindDeviceLock = null;
			}
			return buildResponseWithSt(result, DEFAULT_BUILD_RESPONSE);
			}
		} catch (DeviceNeedsRecoveryException ex) {
			// will rethrow here so that the caller of this command will know what to do (recover device)
			throw ex; 
		} catch (Throwable e) {
			// A failed switch leaves the window size unknown.
			appWidth = -1;
			appHeight = -1;
			setCommandLogLine(result, "Set application title to: " + newTitle);
			result.setStatus(false);
			result.setException(e);
			result.setErrorMessage("Failed to set device to: " + newTitle + ", " + e.getMessage());

			// On failure the device named by the new title is released unless this controller
			// already owns it by serial number. That leaves no half-bound device behind.
			if (appTitle != null && DeviceManager.getInstance().getOrCreateDevice(appTitle) != null && DeviceManager.getInstance().getOrCreateDevice(appTitle) instanceof Device) {
				if (!ownsDeviceBySN(DeviceManager.getInstance().getOrCreateDevice(appTitle).getDeviceInfo().getSerialNumber())) {
					DeviceFinder.getInstance().releaseDevice(appTitle, false, false);
				}
			}
			appTitle = oldTitle;

			return buildExceptionResponseWithSt(result, e,"Failed to set device to " + newTitle );
		}  finally {
			if (bindDeviceLock != null) {
				bindDeviceLock.unlock();
			}
		}
	}

	private void handleUnstableDevice(Device driver) {
		try {
			driver.releaseResources();
		} catch(DeviceNeedsRecoveryException ex) {
			// Only restart and reboot suggestions are acted on. Any other suggestion is ignored
			// and the switch goes on.
			switch (ex.suggestedRecoveryMethod) {
				case RestartAutomation:
					log.warn("Restarting UI automation service on the device.", ex);
					driver.resumeDevice();
					break;
				case Reboot:
					log.warn("Following DeviceNeedsRecoveryException suggestion to Reboot the device.", ex);
					// Waits up to 300000 ms, five minutes, for the rebooted device.
					driver.reboot(300000L);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Desktop and other device types are not license-checked. A missing license aborts the device
	 * switch.
	 */
	private void enforceLicense(DeviceDriver driver) {
		String cid = getClientId();
		
		switch (driver.getDeviceType()) {
			case ANDROID:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.ANDROID, cid))) {
					throw new InternalException(null, "License for Android device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case IOS:
			case IOS_APP:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.IPHONE, cid))) {
					throw new InternalException(null, "License for iOS device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case BB:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.BLACKBERRY, cid))) {
					throw new InternalException(null, "License for Blackberry device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			case WP8:
				if (!(com.torlelin.licenseutil.LicenseManager2.getInstance().checkLicense(com.torlelin.licenseutil.LicenseFeature.WINDOWS_PHONE, cid))) {
					throw new InternalException(null, "License for Windows Phone device could not be obtained." , InternalException.USER_INPUT_ERROR);
				}
				break;
			default:
				break;
		}
	}

	protected void bringAppToFrontOnMac() {
		// Skipped when the configuration disables bringing the app to the front, or when it is
		// already frontmost.
		if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.MAC_TOFRONT_DISABLE)) {
			if (!com.torlelin.utils.OsUtils.isFrontmost(com.torlelin.application.StudioConfig.pname)) {
				com.torlelin.utils.OsUtils.open("./" + com.torlelin.application.ProcessHelper.getDefaultAppBundleName());
			}
		}
	}

	@Override
	public Map<String, ?> openDevice() {
		loginfo("Open device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Open device: " + getAppTitle());

			com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle()).openDevice();
			String deviceName = com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle()).toString();
			// A one-element array lets the listener flip the flag from its own thread while this
			// method polls it.
			final boolean[] firstImageReceived = { false };
			String listenerKey = "Open Device " + deviceName;
			
			// 40 000 ms, polled every 300 ms, so roughly 134 checks at most.
			long maxTime = 40*1000;
			ScreenListenerRegistry.INSTANCE.addListener(getUiHandler(), listenerKey, new FirstImageListener(this, firstImageReceived));
			
						
			long startTime = System.currentTimeMillis();
			while(!firstImageReceived[0]){
				ThreadWaits.sleep(300L);
				if(System.currentTimeMillis()-startTime > maxTime){
					log.warn("Could not get first image from device after open. Timeout: " + maxTime);
					// A timeout is only logged; opening still reports success.
					break;
				}
			}
			
			ScreenListenerRegistry.INSTANCE.removeListener(getUiHandler(), listenerKey);
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to open device: " + getAppTitle());
		}
	}

	@Override
	public Map<String, ?> closeDevice() {
		loginfo("Close device: " + getAppTitle());
		try {
			checkStop();
			setCommandLogLine(getSt(), "Close device: " + getAppTitle());
			// The screen is captured before the device is closed, since afterwards there is
			// nothing to capture.
			getSt().setScreenImage(getScreen(true));
			if (getUiHandler() instanceof Device) {
				String sn = ((Device)getUiHandler()).getDeviceInfo().getSerialNumber();
				if (sn != null) {
					// Stored properties are dropped only when the device reports a serial number.
					storedProperties.removeDeviceProperties(sn);
				}
			}
			getSt().setErrorMessage(null);
			getSt().setStatus(true);
			// The response is built before closeDevice runs, so it reflects the state before
			// closing. The one-second pause follows the close.
			Map<String,?> returnResp =  buildResponse(DEFAULT_BUILD_RESPONSE);
			com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle()).closeDevice();
			ThreadWaits.sleep(1000L);
			return returnResp;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return buildExceptionResponse(e, "Failed to close device: " + getAppTitle());
		}
	}

	
	public Map<String, Object> setRemoteFileMapping(String clientPath, String localPath) {
		try {
			addExternalClientToLocalMachineMapping(clientPath, localPath);
			getSt().setStatus(true);
			getSt().setSilent(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
			
		} catch (Exception e) {
			return buildExceptionResponse(e, e.getMessage());
		}
	}


	public Map<String, ?> setProjectBaseDirectory(String projectBaseDirectoryName) {
		CommandResult2 result = new CommandResult2();
		try {
			focused = false;
			
			disableSt();
			dropWithStat(result);
			if (reporters != null) {
				for (ReportEntry reporter : reporters) {
					// Reporters receive the path as the client sent it. The controller keeps the
					// path after mapping it to the local machine.
					reporter.setProjectPath(projectBaseDirectoryName);
				}
			}
			
			projectBaseDirectoryName = getLocalPathFromClientPath(projectBaseDirectoryName);
			projectBaseDirectory = projectBaseDirectoryName;

			result.setStatus(true);

			File f = new File(projectBaseDirectoryName);
			// The already loaded current project is reused with the default zone manager. Any
			// other directory is loaded from disk with its own zones.
			if(f.equals(com.torlelin.imagestudio.model.ProjectManager.getInstance().getCurrentProject().getDirectory())){
				project = com.torlelin.imagestudio.model.ProjectManager.getInstance().getCurrentProject();
				zoneController = new com.torlelin.image.ZoneController(
						com.torlelin.imagestudio.model.ZoneManager.getInstance());
			}
			else{
				project = FileProject.load(f);
				zoneController = new com.torlelin.image.ZoneController(
						com.torlelin.imagestudio.model.ZoneManager.create(project, false));
			}
			com.torlelin.image.ProjectContext.getInstance().setProjectDirectory(project.getDirectory());
			
			String defaultDownTime = project.getProperty("default.down.time");
			Map<String, ?> languageResponse = setLanguage(project.getProperty("language"));
			if (languageResponse.get("errorMessage") != null) {
				logwarn(languageResponse.get("errorMessage"));
			}
			
			if (defaultDownTime != null) {
				try {
					// A non-numeric value is ignored and the previous click-down time, 100 ms by
					// default, stays in effect.
					defaultClickDownTime = Integer.parseInt(defaultDownTime);
				} catch (Exception e) {
				}
			}
			result.setStatus(true);
			result.setReportable(false);
			webAutoScroll = true;
			setCommandLogLine(result, "Project base directory set to: " + projectBaseDirectoryName);
			if (isShowImageInReportOnlyWhenError()) {
				setShowPassImageInReportInt(true, result);
			}
			// Only the log line and status are returned, not a full command response.
			Map<String,Object> res = new HashMap<String,Object>();
			res.put("logLine", result.getLogLine());
			res.put("status", result.isStatus());
			return res;
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(result, t, "Failed to set project base directory to: "
					+ projectBaseDirectoryName);
		}
	}

	public Map<String, ?> capture(String command) {
		int previousH = 0;
		// The report image flags are forced on for the capture and restored in the finally block,
		// whatever the outcome.
		Boolean initialSIIR = showImageInReport;
		Boolean initialSIIROWE = showImageInReportOnlyWhenError;
		boolean isChangeSceenQuality = false;
		DeviceDriver uiHandler = null;
		disableSt();
		CommandResult2 cr = new CommandResult2();
		try {
			showImageInReport = true;
			showImageInReportOnlyWhenError = true;
			String captureCommand = "Capture with dump";
			setCommandLogLine(cr, command);


			uiHandler = getUiHandler();
			if (uiHandler instanceof Device) {
				int orgH = ((Device)getUiHandler()).getCaptureQuality();
				previousH = ((Device)getUiHandler()).getEffectiveQuality();
				// Brightness is raised to the device's full value only when it is lower. The
				// original value is restored in the finally block.
				if (previousH < orgH) {
					uiHandler.setBrightness(orgH);
					isChangeSceenQuality = true;
					ThreadWaits.sleep(((Device)getUiHandler()).getBatteryLevel());
				}
				cr.setScreenImage(getScreen(false));
				// A dump image is added only for commands starting with "Capture with dump".
				if(command.startsWith(captureCommand)){
					DeviceDriver handlingDevice = cr.getScreenImage().getDevice();
					BufferedImage currentImage = controllerUI.captureScreenshot(handlingDevice);
					cr.setDumpImage( new DeviceFrame(currentImage,-1,
							handlingDevice));	
				}
			}
	
			cr.setStatus(true);
			if(!("End Test".equals(command))){
				cr.setEndTest(false);
			}
			return respondForCapture(cr);
		} catch (Exception e) {
			// An End Test that fails because the device cannot be reached is reported as passed.
			// Other End Test failures still go through the normal response with status false.
			if ("End Test".equals(command) && e instanceof InternalException) {
				// end test may occur when the device is not live; no error is shown in the report then
				InternalException ie = (InternalException)e;
				if(InternalException.DEVICE_INTERACTION.equalsIgnoreCase(ie.getCauseId())){
					cr.setStatus(true);
				}
				return respondForCapture(cr);
			}
			cr.setStatus(false);
			return buildExceptionResponseWithSt(cr, e, "Capture Failed");
		} finally {
			showImageInReport = initialSIIR;
			showImageInReportOnlyWhenError = initialSIIROWE;
			try {
				if (isChangeSceenQuality) {
					uiHandler.setBrightness(previousH);
				}
			} catch (Exception e) {
				log.warn("Cannot set screen quality back", e);
			}
		}
	}
	
	private Map<String, ?> respondForCapture(CommandResult2 cr){
		try{
			// The capture response uses flags 25, unlike the 5 used by the other commands.
			return buildResponseWithSt(cr, 25);
		}catch (Throwable t){
			log.error("Failed to add response of command Capture",t);
			throw t;
		}
	}
	
	private void loginfo(Object msg) {
		// Every log line is prefixed with the client id, which may print as null.
		log.info(clientID + ": " + msg);
	}

	private void logwarn(Object msg) {
		log.warn(clientID + ": " + msg);
	}

	private void logwarn(Object msg, Throwable t) {
		log.warn(clientID + ": " + msg, t);
	}

    public Map<String, Object> getCoordinateColor(int x, int y) {
        try {
            setCommandLogLine(getSt(), "Get color in coordinate (" + x + "," + y + ")");
            getSt().setScreen(getScreen(false));
            int screenWidth = getSt().getScreen().getWidth();
            int screenHeight = getSt().getScreen().getHeight();
            getSt().setStatus(true);
            // Only the upper bounds are checked here; a negative x or y passes and fails inside
            // getRGB, landing in the catch below, which records color -1 instead of an error
            // message.
            if (x >= screenWidth) {
                getSt().setStatus(false);
                getSt().setErrorMessage("X coordinate is out of bounds ");
                throw new InternalException(null, "X coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);
            } else if (y >= screenHeight) {
                getSt().setStatus(false);
                getSt().setErrorMessage("Y coordinate is out of bounds ");
                throw new InternalException(null, "Y coordinate is out of bounds ", InternalException.USER_INPUT_ERROR);

            } else {
                // Masking with 0xffffff drops the alpha byte, so the reported code is plain RGB;
                // for example, opaque pure red 0xFFFF0000 becomes 0xFF0000 (16711680) with R 255,
                // G 0, B 0.
                int colorCode = getScreen(false).getImage().getRGB(x, y) & 0xffffff;

                Color c = new Color(colorCode);
                int red = c.getRed();
                int green = c.getGreen();
                int blue = c.getBlue();

                getSt().setText("The RGB color is: " + colorCode + " (0x" + Integer.toHexString(colorCode).toUpperCase() + " R: " + red + ", G: " + green + ", B: " + blue + ")");

                getSt().setRegion(ImageRegion.newBuilder()
                        .withPosition(new Point(x, y))
                        .withColor(colorCode).build());
            }

        } catch (Throwable e) {
            log.warn("Cannot get coordinate color ", e);
            getSt().setRegion(ImageRegion.newBuilder()
                    .withPosition(new Point(x, y))
                    .withColor(-1).build());
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> captureElement(String name, int x, int y, int width, int height, int sim) {
        String nameEl = modifyElementNameIfNeeded(name);
        setCommandLogLine(getSt(), "Capture element: '" + nameEl + "'");
        getSt().setScreen(getScreen(false));
        int screenWidth = getSt().getScreen().getWidth();
        int screenHeight = getSt().getScreen().getHeight();
        getSt().setStatus(true);
        if (x >= screenWidth) {
            getSt().setStatus(false);
            getSt().setErrorMessage("X coordinate is out of bounds");
        } else if (y >= screenHeight) {
            getSt().setStatus(false);
            getSt().setErrorMessage("Y coordinate is out of bounds");
        } else {
            // The end corner is clamped to the screen edge so a box running past the screen is cut
            // down rather than rejected; for example, x 900, width 300 on a 1080-wide screen gives
            // width 180.
            int xx2 = (x + width);
            if (width > 0) {
                if (xx2 > screenWidth) {
                    xx2 = screenWidth;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Width is out of bounds");
            }

            int yy2 = (y + height);
            if (height > 0) {
                if (yy2 > screenHeight) {
                    yy2 = screenHeight;
                }
            } else {
                getSt().setStatus(false);
                getSt().setErrorMessage("Height is out of bounds");
            }

            // Similarity is capped at 98, so a requested 99 or 100 is stored as 98.
            if (sim >= 99) {
                sim = 98;
            }
            if (getSt().isStatus()) {
                // The subimage shares pixels with the screen image, so it is cloned to keep the
                // captured template independent of later screens.
                BufferedImage subImage = ImageUtils.cloneImage(getScreen(false).getImage().getSubimage(x, y, xx2 - x, yy2 - y));
                FileImageItem item = new FileImageItem();
                item.setImage(subImage);
                item.setSettings(DefaultSettings.getDefault());
                item.setSimilarity(sim);
                item.setHeight(subImage.getHeight());
                item.setWidth(subImage.getWidth());
                getSt().setRegion(ImageRegion.newBuilder().withTemplate(item).withPosition(new Point(x, y)).withWidth(subImage.getWidth()).withHeight(subImage.getHeight()).build());
                ElementRecord rec = new ElementRecord(item);
                // A name rejected by applyName fails the command and keeps the record out of the
                // capture list.
                boolean b = rec.applyName(nameEl, false, true);
                if (!b) {
                    getSt().setStatus(b);
                    getSt().setErrorMessage("Invalid object name");
                }
                if (getSt().isStatus()) {
                    ZoneManager.images.add(rec);
                    // keep only the latest captured elements, releasing the oldest one
                    if (ZoneManager.images.size() > 10) {
                        ElementRecord remove = (ElementRecord) ZoneManager.images.remove(0);
                        ImageItem image = remove.getImageItem();
                        image.deleteImage();
                        item = null;
                    }
                }

            }

        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> waitForWindow(String title, int timeout) {
        CommandResult2 st = new CommandResult2();
        disableSt();
        long start = System.currentTimeMillis();
        setCommandLogLine(st, "Wait for window " + title);
        st.setFound(false);

        try {
            DeviceDriver driver = getUiHandler();
            // Polls every 500 ms until the timeout in milliseconds passes; the timeout is not an
            // error, so status is true with found left false.
            while (System.currentTimeMillis() - start <= timeout) {
                for (String id : driver.getDeviceIds()) {
                    // The title is tested both as a case-insensitive substring and as a regular
                    // expression, so a title with regex metacharacters can match or throw through
                    // the matches call.
                    if (id.toLowerCase().contains(title.toLowerCase()) || id.matches(".*" + title + ".*")) {
                        setApplicationTitle(title);
                        setCommandLogLine(st, "Wait for window " + title);
                        st.setStatus(true);
                        st.setFound(true);
                        return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
                    }
                }
                ThreadWaits.sleep(500L);
            }
            st.setStatus(true);
            return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(st, e, "Wait for window failed");
        }
    }




    public Map<String, ?> capture() {
        return capture("Capture");
    }


    public Map<String, ?> drop() {
        disableSt();
        return dropWithStat(new CommandResult2());
    }

    private Map<String, ?> dropWithStat(CommandResult2 st) {
        try {
            loginfo("Drop all");
            setCommandLogLine(st, "Agent drop all zones");
            // Zones are saved before being dropped so that pending changes are not lost by
            // dropAll.
            ZoneManager.getInstance().saveAll();
            boolean dropImages = ProjectManager.getInstance().getCurrentProject().isFlagSet(ProjectProperty.DROP_IMAGES);
            if (zoneController != null && dropImages) {
                zoneController.dropAll();
                System.gc();
            }
            // From here on the per-session state is reset to its initial values, matching the
            // field defaults.
            ZoneManager.images = new ArrayList<>();
            st.setStatus(true);
            stop = false;
            currentWindowId = -1;
            clickTimeout = 10000;
            focused = false;
            st.setActive(false);
            language = null;

            // Screenshots in the run directory are only cleared when no reporter is set;
            // setReporter clears them itself when starting a test.
            if (reporters == null && controllerRunDataDir != null) {
                File[] files = controllerRunDataDir.listFiles();
                if (files != null)
                    for (File file : files) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            file.delete();
                        }
                    }
            }

            for (Device device : DeviceManager.getInstance().getDevices()) {
                device.reset();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("logLine", st.getLogLine());
        // The response always reports success, even when an exception was caught above.
        rsp.put("status", true);
        return rsp;
    }

    public Map<String, ?> maximize() {
        try {
            setCommandLogLine(getSt(), "Maximize window");
            getUiHandler().setPropertyInt(getAppTitle(), currentWindowId);
            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
            }
            getSt().setScreen(getScreen(false));
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to maximize window");
        }
    }

    final RecognitionMethod checkZoneAndElement(String zone, String element) {
        checkStop();
        if (zoneController.getScreenProvider() == null) {
            zoneController.setScreenProvider(com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle())); //make sure it set
        }

        // Fixed zone names select a recognition method before any lookup, so they never need to
        // exist in the object repository.
        if ("TEXT".equalsIgnoreCase(zone)) {
            log.debug("Will use OCR");
            return RecognitionMethod.OCR;
        } else if ("NATIVE".equalsIgnoreCase(zone)) {
            log.debug("Will use NATIVE");
            return RecognitionMethod.NATIVE;
        } else if ("HYBRID".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone)) {
            return RecognitionMethod.WEB;
        }

        // An empty or null zone falls back to "default", which is then searched like any other
        // zone.
        if (zone == null || zone.isEmpty()) {
            log.debug("Zone name was set to default");
            zone = "default";
        }

        if ("runtime".equalsIgnoreCase(zone)) {
            return RecognitionMethod.ELEMENT;

        }

        if (element != null && !element.isEmpty()) {
            List elements = zoneController.getElementsNamed(zone, element);

            // A complex element anywhere in the list takes priority over a plain element match.
            for (ComplexObject el : (List<ComplexObject>) elements) {
                if (el.isNative()) {
                    log.debug("Will use Complex");
                    return RecognitionMethod.COMPLEX;
                }
            }
            if (elements.size() > 0) {
                log.debug("Will use Element");
                return RecognitionMethod.ELEMENT;
            }

            if (zoneController.setElementFlag(zone, element, false)) {
                log.debug("Will use Composition2");
                return RecognitionMethod.COMPOSE;
            }
            // Reached only when the zone has neither matching elements nor a composition for the
            // name.
            throw new InternalException(null, "Object repository doesn't contain: " + zone + "\\" + element, InternalException.USER_INPUT_ERROR);

        }
        throw new InternalException(null, "Element wasn't set", InternalException.USER_INPUT_ERROR);

    }

    public Map<String, ?> setReporter(String reporterName, String testDir) {
        return setReporter(reporterName, testDir, null);
    }

    /**
     * Starting a test resets monitoring data, builds the reporters, clears old screenshots and
     * creates a fresh report directory; status is true only when that directory was created.
     */
    @Override
    public Map<String, ?> setReporter(String reporterName, String testDir, String testName) {
        CommandResult2 st = new CommandResult2();
        disableSt();
        setReportFlags();
        setCommandLogLine(st, "Start test " + testName);

        testName = checkEmptyZoneName(testName);
        resetMonitoringData();
        String appTitle = getAppTitle();
        testDir = createFileMapping(generateNextReportTestDirectory(testDir));
        reporters = ReporterFactory.getInstance().createReporters(reporterName);
        // The data collection reporter is added once per controller in legacy mode; the flag stops
        // later calls from adding it again.
        if (com.torlelin.application.StudioConfig.legacyMode && !addDataCollectReporting) {
            dataCollectionReporter = new DataCollectionReporter();
            reporters.add(dataCollectionReporter);
            addDataCollectReporting = true;
        }

        for (ReportEntry reporter : reporters) {
            reporter.setId(clientID);
            reporter.setApplicationTitle(appTitle);
            reporter.setProjectPath(getClientPathFromLocalPath(projectBaseDirectory));
        }

        // This dereferences controllerRunDataDir, so it must already be set before a reporter is
        // started.
        if (!controllerRunDataDir.exists())
            controllerRunDataDir.mkdirs();

        for (File file : controllerRunDataDir.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".png")) {
                file.delete();
            }
        }

        File report = reportCollector.createReportDir(testName, testDir, null);
        for (ReportEntry reporter : reporters) {
            reporter.setReportFile(report);
            // A test name still null here is reported as "Untitled".
            if (testName == null)
                testName = "Untitled";
            reporter.setTestName(testName);
        }

        st.setStatus(false);
        if (report != null) {
            st.setText(report.getAbsolutePath());
            st.setStatus(true);
        }

        return buildResponseWithSt(st, INIT_OCR_PARAMS);
    }

    /**
     * Both image flags default to true only when not set yet, so values set earlier are kept.
     */
    private void setReportFlags() {
        if (showImageInReport == null) {
            showImageInReport = true;
        }
        if (showImageInReportOnlyWhenError == null) {
            showImageInReportOnlyWhenError = true;
        }
    }

    public Map<String, ?> getText(String zone) {
        try {
            setCommandLogLine(getSt(), "Get text from zone " + zone);
            boolean ready = winActiveWait(getSt());
            getSt().setScreen(getScreen(false));

            if (ready) {
                try {
                    DeviceDriver device = getUiHandler();

                    if ("TEXT".equalsIgnoreCase(zone)) {
                        String str = OcrHelper.getInstance().readText(getScreenInFullQuality(false).getImage(), getWindow(), ocrZoom, ocrProcessAll, (textColor != null), ocrTrainingPath, textColor, sensitivity, null, language);
                        getSt().setText(str);
                        getSt().setStatus(true);
                    } else if ("NATIVE".equalsIgnoreCase(zone)) {
                        try {
                            DumpNode dump = device.getDump();
                            if (dump != null) {
                                getSt().setText(TextDumper.getDumpText(dump));
                                getSt().setStatus(true);
                            }
                        } catch (Exception e) {
                            // On an installed Android device a failed dump is retried once; on any
                            // other device the error is rethrown.
                            if (!(device.getDeviceType() == DeviceType.ANDROID && device.isInstalled())) {
                                throw e;
                            }
                            getSt().setText(TextDumper.getDumpText(device.getDump()));
                            getSt().setStatus(true);
                        }

                    } else if ("HYBRID".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone)) {
                        WebElement rootEl = device.findElementBy(defaultWebView, 0, null);
                        JSResult jsResult = null;
                        String data;
                        String query = "result = '<empty>'; for( var i = 0; i < document.childNodes.length; i++) { if(document.childNodes[i].tagName) {result = document.childNodes[i].innerText; break;}}";
                        // On WP8 the text is gathered recursively from the body, skipping script,
                        // noscript and style elements, instead of reading innerText of the first
                        // element node.
                        if (device.getDeviceType() == DeviceType.WP8) {
                            query = "result='<empty>';" +
                                     /* for win8 the text of all the elements is extracted recursively by javascript */
                                    "function getTextRecursive(element){var text=[];var self=arguments.callee;var el,els=element.childNodes;" +
                                    "for(var i=0,iLen=els.length;i<iLen;i++){el=els[i];if(el.nodeType==1&&el.tagName&&el.tagName.toLowerCase()!='script'&&el.tagName.toLowerCase()!='noscript'&&" +
                                    "el.tagName.toLowerCase()!='style'){text.push(self(el));}else if(el.nodeType==3){text.push(el.data);}" +
                                    "}return text.join('');}" +
                                    "result=getTextRecursive(document.body);";
                        }
                        data = device.getElementText(rootEl, 0, query, clickTimeout);
                        getSt().setState(device.getState(true));

                        // If the raw result is not valid JSON it is unescaped once and parsed
                        // again; a second failure is caught by the outer handler.
                        try {
                            jsResult = JSResult.createJSResult(data);
                        } catch (Exception e) {
                            log.warn("failed to create JSResult from :" + data, e);
                            jsResult = JSResult.createJSResult(StringEscapeUtils.unescapeJson(data));
                        }
                        getSt().setText(jsResult.getResult());
                        getSt().setStatus(jsResult.isSucceed());
                    } else {
                        getSt().setText(zoneController.readZoneText(zone, getWindow()));
                        getSt().setStatus(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    getSt().setErrorMessage("Failed to get zone " + zone + " text");
                    getSt().setException(e);
                }
            }

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get zone " + zone + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

    @Override
    public Map<String, ?> getAllZonesWithElement(String element) {
        setCommandLogLine(getSt(), "Get all zones with element");

        List<String> zones = zoneController.getMatchingNames(element);
        getSt().setStatus(true);
        StringBuffer sb = new StringBuffer();
        // Zone names are joined with commas without spaces; an empty list gives empty text.
        for (int i = 0; i < zones.size(); i++) {
            if (i != 0) sb.append(",");
            sb.append(zones.get(i));
        }
        getSt().setText(sb.toString());
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String direction, int width, int height) {
        return getTextIn(type, name, timeoutSeconds, type, direction, width, height);
    }

    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String subType, String direction, int width, int height) {
        return getTextIn(type, name, timeoutSeconds, subType, direction, width, height, 0, 0);
    }

    @Override
    public Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String subType, String direction, int width, int height, int offsetX, int offsetY) {
        try {
            String nameEl = modifyElementNameIfNeeded(name);
            setCommandLogLine(getSt(), "Get text from zone " + subType + ", " + direction.toLowerCase() + " to " + type + ":" + nameEl);

            RecognitionMethod method = checkZoneAndElement(type, nameEl);

            // Direction must be one of up, down, left, right or inside, in any case; anything else
            // is a user input error.
            if (direction == null || direction.isEmpty()) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            } else if (!(direction.equalsIgnoreCase("up") || direction.equalsIgnoreCase("down") || direction.equalsIgnoreCase("left") || direction.equalsIgnoreCase("right") || direction.equalsIgnoreCase("inside"))) {
                throw new InternalException(null, "Direction should be set to: up, down, left, right or inside", InternalException.USER_INPUT_ERROR);
            }
            boolean ready = winActiveWait(getSt());

            if (ready) {
                try {
                    DeviceDriver device = getUiHandler();
                    getSt().setRegion(waitForElementInt(type, nameEl, timeoutSeconds, clickTimeout, getWindow(), method, 0, null, textColor, null));

                    // The region is dereferenced here before the null check below, so a null
                    // region from the wait throws and reaches the outer catch rather than the "not
                    // identified" branch.
                    Rectangle fallbackRectangle = new Rectangle(getSt().getRegion().getPosition().x, getSt().getRegion().getPosition().y, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
                    if (getSt().getRegion() != null) {
                        // A zero width and height with any direction other than "inside" means
                        // "text in the zone itself"; in that case the native and web branches read
                        // rectangles[1] instead of rectangles[0].
                        boolean isTextinZone = width == 0 && height == 0 && !direction.equalsIgnoreCase("inside");
                        Rectangle[] rectangles = calcPosition(direction, width, height, offsetX, offsetY, isTextinZone);

                        if ("TEXT".equalsIgnoreCase(subType)) {
                            //OCR CASE
                            OcrHelper ocr = OcrHelper.getInstance();
                            String str = ocr.readText(getScreenInFullQuality(false).getImage(), rectangles[0], ocrZoom, ocrProcessAll, (secondTextColor != null), ocrTrainingPath, secondTextColor, sensitivity, null, language);
                            getSt().setText(str);
                            getSt().setStatus(true);

                        } else if ("NATIVE".equalsIgnoreCase(subType)) {
                            boolean ordered = true;
                            // When the element was found by native search with a fallback element,
                            // only that element's subtree is searched for text.
                            if (getSt().getRegion().getFallbackElement() != null && getSt().isNativeSearch()) {
                                List elements = new ArrayList<>();
                                DumpElementWebElement.collectElements(getSt().getRegion().getFallbackElement(), elements);
                                getSt().setText(TextDumper.getOrderedText(elements, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle, ordered));
                                getSt().setStatus(true);

                            } else if (getSt().getSearchElement() != null && "inside".equalsIgnoreCase(direction)) {
                                //if we get element so there is no need to take entire view hierarchy
                                getSt().setText(TextDumper.getDumpText(getSt().getSearchElement()));
                                getSt().setStatus(true);
                            } else {
                                List nativeDump = new ArrayList<>();

                                // A reachable device controller is asked for all elements
                                // directly; otherwise the elements are collected from a full dump.
                                if (device instanceof DeviceController && ((DeviceController) device).isAvailable()) {
                                    nativeDump = device.findElements((String) null, (String) null);
                                } else {
                                    DumpElementWebElement.collectElements(device.getDump(), nativeDump);
                                }
                                if (nativeDump != null) {
                                    getSt().setText(TextDumper.getOrderedText(nativeDump, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle, ordered));
                                    getSt().setStatus(true);
                                }
                            }

                        } else if ("HYBRID".equalsIgnoreCase(subType) || "WEB".equalsIgnoreCase(subType)) {
                            // This cast assumes the driver is a Device; any other driver throws
                            // and is reported as a failure to get the zone text.
                            Device deviceAndroid = (Device) device;
                            WebDumpLoader webDumpInRegion = HybridWebElement.createWebDump(deviceAndroid, "");
                            getSt().setText(TextDumper.getTextFromDump(webDumpInRegion, isTextinZone ? rectangles[1] : rectangles[0], isTextinZone, fallbackRectangle));
                            getSt().setStatus(true);

                        } else {
                            getSt().setText(zoneController.readZoneText(subType, rectangles[0]));
                            getSt().setStatus(true);
                        }
                    } else {
                        buildElementNotIdentifiedErrorMessage(nameEl);
                        getSt().setText("");
                        getSt().setStatus(false);
                    }
                } catch (Exception e) {
                    getSt().setErrorMessage("Failed to get zone: " + type + " text");
                    getSt().setException(e);
                }
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to get zone: " + type + " text", DEFAULT_BUILD_RESPONSE);
        }
    }

	// Computes the search area next to the found region in the given direction, and the area
	// of the line that runs from the region in that direction.
	final Rectangle[] calcPosition(String direction, int w, int h, int x, int y, boolean line) {

		int x1 = -1;
		int y1 = -1;
		int x2 = -1;
		int y2 = -1;
		int lineX = -1;
		int lineY = -1;
		int lineW = -1;
		int lineH = -1;

		if (direction.toLowerCase().equals("right")) {
			x1 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() + x;
			// A width of zero or less extends the area to the right edge of the app, appX +
			// appWidth. Example: appX 0, appWidth 800 gives x2 = 800 however far right the region
			// is.
			if (w <= 0) {
				x2 = appX + appWidth;
			} else {
				x2 = x1 + w + x;
			}

			// A height of zero or less spans three region heights: one above, the region itself,
			// and one below. Example: y 100, height 20 gives 80..140.
			if (h <= 0) {
				y1 = getSt().getRegion().getPosition().y - getSt().getRegion().getHeight() + y;
				y2 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() * 2 + y;
			} else {
				// A positive height is centred on the region's vertical middle. Integer division
				// drops the odd pixel, so h 11 gives 10 rows.
				y1 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() / 2 - h / 2 + y;
				y2 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() / 2 + h / 2 + y;
			}
			lineX = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth();
			lineY = getSt().getRegion().getPosition().y;
			lineW = appX + appWidth - lineX;
			lineH = getSt().getRegion().getHeight();

		} else if (direction.toLowerCase().equals("left")) {
			x2 = getSt().getRegion().getPosition().x + x;
			if (w <= 0) {
				// With no width, the left search runs to x = 0 rather than to appX.
				x1 = 0;
			} else {
				x1 = x2 - w + x;
			}

			if (h <= 0) {
				y1 = getSt().getRegion().getPosition().y - getSt().getRegion().getHeight() + y;
				y2 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() * 2 + y;
			} else {
				y1 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() / 2 - h / 2 + y;
				y2 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() / 2 + h / 2 + y;
			}

			lineX = 0;
			lineY = getSt().getRegion().getPosition().y;
			lineW = getSt().getRegion().getPosition().x;
			lineH = getSt().getRegion().getHeight();
		} else if (direction.toLowerCase().equals("up")) {
			y2 = getSt().getRegion().getPosition().y + y;
			if (h <= 0) {
				// With no height, the up search runs to y = 0 rather than to appY.
				y1 = 0;
			} else {
				y1 = y2 - h + y;
			}

			if (w <= 0) {
				x1 = getSt().getRegion().getPosition().x - getSt().getRegion().getWidth() + x;
				x2 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() * 2 + x;
			} else {
				x1 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() / 2 - w / 2 + x;
				x2 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() / 2 + w / 2 + x;
			}

			lineX = getSt().getRegion().getPosition().x;
			lineY = 0;
			lineH = getSt().getRegion().getPosition().y;
			lineW = getSt().getRegion().getWidth();
		} else if (direction.toLowerCase().equals("down")) {
			y1 = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() + y;

			if (h <= 0) {
				y2 = appY + appHeight;
			} else {
				y2 = y1 + h + y;
			}

			if (w <= 0) {
				x1 = getSt().getRegion().getPosition().x - getSt().getRegion().getWidth() + x;
				x2 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() * 2 + x;
			} else {
				x1 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() / 2 - w / 2 + x;
				x2 = getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() / 2 + w / 2 + x;
			}

			lineX = getSt().getRegion().getPosition().x;
			lineY = getSt().getRegion().getPosition().y + getSt().getRegion().getHeight();
			lineH = appY + appHeight - lineY;
			lineW = getSt().getRegion().getWidth();
		} else if (direction.toLowerCase().equals("inside")) {
			// "inside" pads the region by 2 px on the top and left and by 4 px on the right and
			// bottom. Example: x 10, width 30 gives 8..44. A zero w or h falls back to the
			// region's own size.
			x1 = getSt().getRegion().getPosition().x + x - 2;
			y1 = getSt().getRegion().getPosition().y + y - 2;
			if (w == 0 || h == 0) {
				x2 = getSt().getRegion().getPosition().x + x + getSt().getRegion().getWidth() + 4;
				y2 = getSt().getRegion().getPosition().y + y + getSt().getRegion().getHeight() + 4;

			} else {
				x2 = getSt().getRegion().getPosition().x + x + w + 4;
				y2 = getSt().getRegion().getPosition().y + y + h + 4;
			}

		}

		// Clamps only the far edges to the app bounds and the near edges to 0, not to appX or
		// appY. If the region lies outside the app, x2 - x1 can become negative.
		if (x2 > appX + appWidth) {
			x2 = appX + appWidth;
		}
		if (y2 > appY + appHeight) {
			y2 = appY + appHeight;
		}

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}

		// Line sizes are floored at 0 for regions beyond the app edge. Lines to the left and
		// upward start at 0 whatever appX or appY is.
		if (lineW < 0) {
			lineW = 0;
		}
		if (lineH < 0) {
			lineH = 0;
		}
		getSt().getRegion().setPosition(new Point(x1, y1));
		getSt().getRegion().setWidth(x2 - x1);
		getSt().getRegion().setHeight(y2 - y1);

		Rectangle retRect = new Rectangle(x1, y1, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
		Rectangle retHorRect = new Rectangle(lineX, lineY, lineW, lineH);
		log.info("D: " + direction + ", w: " + w + ", h: " + h + ", x: " + x + ", y: " + y + ", R: " + retRect);
		log.info("Line: " + retHorRect);
		if (line) {
			getSt().setMarkedArea(retHorRect);
		} else {
			getSt().setMarkedArea(retRect);
		}
		return new Rectangle[] { retRect, retHorRect };
	}

	// The element is searched in the reference zone.
	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementImage, int x, int y) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, referenceZone, elementImage, x, y);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, elementZone, elementImage, x, y, 1);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y, int clickCount) {
		return clickIn(referenceZone, zoneNameOrImage, zoneIndex, direction, elementZone, elementImage, 0, x, y,
				clickCount);
	}

	public Map<String, ?> clickIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int elementIndex, int x, int y, int clickCount) {
		zoneNameOrImage = modifyElementNameIfNeeded(zoneNameOrImage);
		try {

			setCommandLogLine(getSt(), "Click " + direction.toLowerCase() + " to " + zoneNameOrImage + " on "
					+ elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			if (winActiveWait(getSt())) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						// With no size given (x and y both 0), every direction except "inside"
						// searches along the line from the reference region. The second search
						// then gets 4 as its extra argument and the line rectangle as its last
						// argument.
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						// The caller's x and y are passed as the width and height of the search
						// area, and the offsets are always 0 here. So x == y == 0 means "use the
						// default extent", and the search then runs along the line.
						Rectangle[] retRect = calcPosition(direction, x, y, 0, 0, line);
						if (!line) {
                            // Widens both rectangles by 2 px when an explicit size was given.
                            // Without this, matches touching the right or bottom border could fall
                            // just outside the area.
                            retRect[0].width = retRect[0].width + 2;
                            retRect[0].height = retRect[0].height + 2;
                            retRect[1].width = retRect[1].width + 2;
                            retRect[1].height = retRect[1].height + 2;
						}
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, elementIndex, clickTimeout,
										retRect[0], elementMethod, line ? 4 : 0, null, textColor, retRect[1]));

						if (getSt().getRegion() == null) {
							// On a miss, the region is reset to the whole reference zone, so the
							// reported region shows where the search took place.
							getSt().setRegion(zoneController.findInScreen(referenceZone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(elementImage, elementZone);
						} else {
							// The click point comes from the region that the second search stored.
							internalClick(false, false, 0, 0, false, clickCount, defaultClickDownTime);
							getSt().setStatus(true);
						}
					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> isFoundIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		try {

			zoneNameOrImage = modifyElementNameIfNeeded(zoneNameOrImage);
			setCommandLogLine(getSt(), "Check if " + direction.toLowerCase() + " to " + zoneNameOrImage
					+ " can find " + elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			boolean winActive = winActiveWait(getSt());
			// The found flag is cleared before the window wait, so an inactive window reports "not
			// found" rather than a previous result.
			getSt().setFound(false);
			if (winActive) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						Rectangle[] retRect = calcPosition(direction, x, y, 0, 0, line);
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, 0, 2000, retRect[0], elementMethod,
										line ? 4 : 0, null, secondTextColor, retRect[1]));
						// Status is true whenever the search ran; whether the element was found is
						// carried only by the found flag.
						getSt().setStatus(true);
						if (getSt().getRegion() == null) {
							getSt().setFound(false);
						} else {
							getSt().setFound(true);
						}

					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}
			setStatusTextFound(getSt());
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> verifyIn(String referenceZone, String zoneNameOrImage, int zoneIndex, String direction,
			String elementZone, String elementImage, int x, int y) {
		try {
			// Unlike clickIn and isFoundIn, this method adjusts the element name rather than the
			// reference name.
			elementImage = modifyElementNameIfNeeded(elementImage);
			setCommandLogLine(getSt(), "Verify " + direction.toLowerCase() + " to " + zoneNameOrImage + " can find "
					+ elementImage);
			RecognitionMethod method;
			RecognitionMethod elementMethod;

			method = checkZoneAndElement(referenceZone, zoneNameOrImage);
			elementMethod = checkZoneAndElement(elementZone, elementImage);
			if (winActiveWait(getSt())) {
				try {
					getSt().setRegion(
							waitForElementInt(referenceZone, zoneNameOrImage, zoneIndex, clickTimeout, getWindow(),
									method, 0, null, textColor, null));
					if (getSt().getRegion() != null) {
						boolean line = false;
						if (x == 0 && y == 0 && !direction.equalsIgnoreCase("inside")) {
							line = true;
						}
						Rectangle[] retRect = calcPosition(direction, x, y, 0, 0, line);
						getSt().setRegion(
								waitForElementInt(elementZone, elementImage, 0, clickTimeout, retRect[0], elementMethod,
										line ? 4 : 0, null, secondTextColor, retRect[1]));
						// Here a miss is a failure: status and found are both false, and an error
						// message is set.
						getSt().setStatus(getSt().getRegion() != null);
						getSt().setFound(getSt().isStatus());
						if (!getSt().isStatus()) {
							getSt().setErrorMessage("Could not find element");
						}

					} else {
						buildElementNotIdentifiedErrorMessage(zoneNameOrImage, null, "search element:");
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + referenceZone + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + referenceZone + " text", DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> clickTableCell(String zone, String row, int rowIndex, String column,
			int columnIndex) {

		try {
			row = modifyElementNameIfNeeded(row);
			setCommandLogLine(getSt(), "Click on cell: " + row + " / " + column);

			RecognitionMethod rowMethod;
			RecognitionMethod columnMethod;

			rowMethod = checkZoneAndElement(zone, row);
			columnMethod = checkZoneAndElement(zone, column);

			if (winActiveWait(getSt())) {
				try {
					ImageRegion rowR = waitForElementInt(zone, row, rowIndex, clickTimeout, getWindow(),
							rowMethod, 0, null, textColor, null);
					if (rowR != null) {
						ImageRegion columnR = waitForElementInt(zone, column, columnIndex, clickTimeout,
								getWindow(), columnMethod, 0, null, secondTextColor, null);
						if (columnR == null) {
							getSt().setRegion(zoneController.findInScreen(zone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(column, zone);
						} else {
							// The cell is taken as the row's x and width combined with the
							// column's y and height, and it is clicked at the region's click
							// point.
							Rectangle region = new Rectangle(rowR.getPosition().x, columnR.getPosition().y, rowR
									.getWidth(), columnR.getHeight());
							getSt().setRegion(ImageRegion.fromRectangle(region)
									.withScreen(getScreen(false)).build());
							getUiHandler().performSwipe(getAppTitle(), currentWindowId,
									getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1,
									false, defaultClickDownTime);
						}

						// Status is set to true after the column branch on both paths, which
						// overrides the false set just above when the column is missing.
						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(row);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zone + " text");
					getSt().setException(e);
				}
			}

			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + zone + " text", DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> getTableCellText(String zone, String row, int rowIndex, String column,
			int columnIndex, int width, int height) {
		try {
			row = modifyElementNameIfNeeded(row);
			setCommandLogLine(getSt(), "Get cell content: " + row + " / " + modifyElementNameIfNeeded(column));

			RecognitionMethod rowMethod;
			RecognitionMethod columnMethod;

			rowMethod = checkZoneAndElement(zone, row);
			columnMethod = checkZoneAndElement(zone, column);

			if (winActiveWait(getSt())) {
				try {
					ImageRegion rowR = waitForElementInt(zone, row, rowIndex, clickTimeout, getWindow(),
							rowMethod, 0, null, textColor, null);
					if (rowR != null) {
						ImageRegion columnR = waitForElementInt(zone, column, columnIndex, clickTimeout,
								getWindow(), columnMethod, 0, null, secondTextColor, null);
						if (columnR == null) {
							getSt().setRegion(zoneController.findInScreen(zone, getWindow()));
							getSt().setStatus(false);
							buildElementNotIdentifiedErrorMessage(column, zone);
						} else {

							// A zero width or height defaults to three times the row element's
							// size, centred on the row's x and the column's y. Example: a 40x12
							// row gives a 120x36 box.
							int w = width == 0 ? rowR.getWidth() * 3 : width;
							int h = height == 0 ? rowR.getHeight() * 3 : height;

							Rectangle region = new Rectangle(rowR.getCenter().x - w / 2,
									columnR.getCenter().y - h / 2, w, h);

							// The box is shifted to stay on screen and then trimmed at the right
							// and bottom. The shifted side keeps its size, so the box can reach
							// past the centre.
							if (region.x < 0) {
								region.x = 0;
							}
							if (region.y < 0) {
								region.y = 0;
							}

							if (region.x + region.width > getSt().getScreen().getWidth()) {
								region.width = getSt().getScreen().getWidth() - region.x;
							}

							if (region.y + region.height > getSt().getScreen().getHeight()) {
								region.height = getSt().getScreen().getHeight() - region.y;
							}

							getSt().setRegion(ImageRegion.fromRectangle(region)
									.withScreen(getScreen(false)).build());

							// The text is read from the clamped rectangle, not from the rectangle
							// stored in the region.
							getSt().setText(zoneController.readZoneText(zone, region));
						}

						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(row);
						getSt().setStatus(false);
					}
				} catch (Exception e) {
					getSt().setErrorMessage("Failed to get zone: " + zone + " text");
					getSt().setException(e);
				}
			}
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get zone: " + zone + " text", DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> getPosition(String zone, String image) {
		try {
			// An empty zone name is normalised first, so the log line omits the zone when it
			// resolves to null.
			zone = checkEmptyZoneName(zone);
			image = modifyElementNameIfNeeded(image);

			setCommandLogLine(getSt(), "Get element " + image + " position" + (zone != null ? " in zone " + zone : ""));

			try {
				checkZoneAndElement(zone, image);
				if (winActiveWait(getSt())) {
					// isElementFoundInt is expected to store the match in the region. The position
					// is reported as "x,y" of the click point.
					getSt().setFound(isElementFoundInt(zone, image, 0, true));
					if (getSt().getRegion() != null) {
						getSt().setText(getSt().getRegion().getCorner().x + ","
								+ getSt().getRegion().getCorner().y);
						getSt().setStatus(true);
					} else {
						buildElementNotIdentifiedErrorMessage(image);
						getSt().setStatus(false);
					}
				}

			} catch (Exception e) {
				getSt().setException(e);
				getSt().setErrorMessage("Unexpected error");

			}
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to get position of element " + image + " at zone " + zone, DEFAULT_BUILD_RESPONSE);
		}
	}

	public Map<String, ?> deviceAction(String name) {
		checkStop();
		setCommandLogLine(getSt(), "Device Action: " + name);
		DeviceDriver uiHandler = getUiHandler();
		try {
			// A device driver that returns false means the action is unsupported. The status stays
			// unset and the response is still built normally.
			if (!uiHandler.performDeviceAction(name)) {
				getSt().setErrorMessage("Unsupported Operation: " + name);
			} else {
				getSt().setStatus(true);
			}
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device action: " + name);
		}
	}

	public Map<String, ?> setNetworkConnection(String connectionName, Boolean bln) {
		checkStop();
		setCommandLogLine(getSt(), "setConnection: " + connectionName + " to " + bln);
		DeviceDriver uiHandler = getUiHandler();
		try {
			uiHandler.setOption(connectionName, bln);
			getSt().setStatus(true);
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device setConnection: "
					+ connectionName + " to " + bln);
		}
	}

	public Map<String, ?> getNetworkConnection(String name) {
		checkStop();
		setCommandLogLine(getSt(), "get connection: " + name);
		DeviceDriver uiHandler = getUiHandler();
		try {
			boolean enabled = uiHandler.isSupported(name);
			// The connection state is returned as the text "true" or "false".
			getSt().setText(Boolean.toString(enabled));
			getSt().setStatus(true);
			return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to preform device getConnection: " + name);
		}
	}

	@Override
	public Map<String, ?> sendText(String text) {
		try {
			checkStop();
			setCommandLogLine(getSt(), "Send text '" + text + "'");
			// The converted text is the one sent and used in later error messages, while the log
			// line shows the text as given.
			text = encryptConvert(text);
			DeviceDriver uiHandler = getUiHandler();
			// Text starting with "{" skips the input check. For other text, when no input field is
			// detected, the method waits 500 ms once and then sends anyway.
			if (!text.startsWith("{") && !uiHandler.hasTextInput()) {
				ThreadWaits.sleep(500L);
				log.debug("Could not find a text input element. Wait for half a second.");
			}
			String appTitle = getAppTitle();
			try {
				getSt().setScreen(getScreen(true));
				// When not focused, the method first waits for the window and passes true so the
				// driver brings focus itself.
				if (focused) {
					uiHandler.performGesture(text, appTitle, currentWindowId, false, keySendDelay, keyToKeyDelay);
				} else {
					winActiveWait(getSt());
					uiHandler.performGesture(text, appTitle, currentWindowId, true, keySendDelay, keyToKeyDelay);
				}
				getSt().setStatus(true);
				return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
			} catch (Exception e) {
				getSt().setException(e);
				// An offline device is noted in the message, and internal exceptions are tagged as
				// device interaction errors before the rethrow.
				if (!verifyDeviceConnected(appTitle)) {
					getSt().setErrorMessage(getSt().getErrorMessage() + ". The device is offline");
                    if (e instanceof InternalException) {
                        ((InternalException) e).setCauseId(InternalException.DEVICE_INTERACTION);
                    }
                }
				String additionalInfo = textForNotSupportedOperationException(e);
				text = "'" + text + "'"
						+ (additionalInfo != null ? " - " + additionalInfo : "");
				getSt().setErrorMessage("Failed to send " + text);
				// Rethrowing lets the outer handler build the exception response with the message
				// set above.
				throw e;
			}
		} catch (Throwable r) {
			return buildExceptionResponse(r, "Failed to send text " + text);
		}
	}

    public Map<String, ?> verifyElementFound(String zone, String element, int index) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Verify '" + element + "' is found in zone '" + zone + "' index "
                + index);
        try {
            RecognitionMethod how = checkZoneAndElement(zone, element);
            if (winActiveWait(getSt())) {
                boolean nclick = false;
                // The "nclick:" prefix (any case) is honored only for WEB recognition. For other
                // methods it stays in the name that is searched.
                if (element != null && element.toLowerCase().startsWith("nclick:")
                        && how.equals(RecognitionMethod.WEB)) {
                    nclick = true;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, index, clickTimeout, getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                getSt().setFound(getSt().getRegion() != null);
                getSt().setStatus(getSt().isFound());
                if (!getSt().isStatus()) {
                    buildErrorMessage(getSt().getErrorMessage() != null ? getSt()
                            .getErrorMessage() : "Element " + element + " wasn't found");
                }

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: "
                    + element, DEFAULT_BUILD_RESPONSE);
        }
        if ("WEB".equalsIgnoreCase(zone) && getSt().isFound()) {
            // A successful lookup in the WEB zone adds the scroll-to-find bit to the base mode 5;
            // a miss or any other zone reports plain 5.
            return buildResponse(DEFAULT_BUILD_RESPONSE | SCROLL_TO_FIND_OPERATION);
        } else {
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
    }


    /**
     * Translation applies only when a project is loaded; with no project the name is returned
     * unchanged, even if a translation exists.
     */
    private String modifyElementNameIfNeeded(String elementName) {

        if (project == null) {
            return elementName;
        }

        if (languageProperties.hasTranslation(elementName)) {
            return languageProperties.translate(elementName);
        } else {
            return elementName;
        }

    }

    public Map<String, ?> verifyElementNotFound(String zone, String element, int index) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Verify '" + element + "'"
                + (zone != null ? " in zone " + zone : "") + ", index: " + index
                + ", is not found");
        try {
            RecognitionMethod how = checkZoneAndElement(zone, element);
            if (winActiveWait(getSt())) {
                boolean nclick = false;
                if (element != null && element.toLowerCase().startsWith("nclick:")
                        && how.equals(RecognitionMethod.WEB)) {
                    nclick = true;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, index, 1, getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                getSt().setFound(getSt().getRegion() != null);
                // Success means the region is null. On success any exception recorded during the
                // search is cleared, so it is not reported.
                getSt().setStatus(getSt().isNotFound());
                if (!getSt().isStatus()) {
                    getSt().setErrorMessage("Element " + element + " was found");
                } else {
                    getSt().setException(null);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: "
                    + element, DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }


    public Map<String, ?> waitForElement(String zone, String element, int index, int timeout) {
        CommandResult2 st = new CommandResult2();
        try {
            // The shared status object is disabled and a local CommandResult2 collects this
            // command's result, so the shared state is not overwritten.
            disableSt();
            ImageRegion pos = waitForElementPosition(zone, element, index, timeout, st);
            if (pos != null) {
                st.setElementBounds(new Rectangle(pos.getPosition(), new Dimension(pos.getWidth(), pos.getHeight())));
            }
            return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(st, e,
                    "Failed to wait for element " + element, DEFAULT_BUILD_RESPONSE);
        }
    }

    ImageRegion waitForElementPosition(String zone, String element, int index, int timeout,
                                              CommandResult2 st) {
        checkStop();
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(st, "Wait for '" + element + "' in zone " + zone + ", timeout: "
                + timeout);
        RecognitionMethod how = checkZoneAndElement(zone, element);
        boolean nclick = false;
        if (element != null && element.toLowerCase().startsWith("nclick:")
                && how.equals(RecognitionMethod.WEB)) {
            nclick = true;
            element = element.substring("nclick:".length());
            log.debug("Will use nclick");
        }
        if (winActiveWait(st)) {
            st.setRegion(
                    waitForElementInt(zone, element, index, timeout, getWindow(), how, false, null, textColor, nclick, false, null, false, st));
            st.setFound(st.getRegion() != null);
            setStatusTextFound(st);
            // Status is true even when the element was not found; the outcome is carried by the
            // found flag and the text.
            st.setStatus(true);
        }
        return st.getRegion();
    }

    private void setStatusTextFound(CommandResult2 st) {
        st.setText("Found: " + st.isFound()
                + (st.getErrorMessage() != null ? ". " + st.getErrorMessage() : ""));
    }

    public Map<String, ?> waitForElementToVanish(String zone, String element, int index, int timeout) {
        try {
            checkStop();
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Wait for '" + element + "' in zone " + zone
                    + " to vanish, timeout: " + timeout);
            RecognitionMethod how = checkZoneAndElement(zone, element);
            boolean nclick = false;
            if (element != null && element.toLowerCase().startsWith("nclick:")
                    && how.equals(RecognitionMethod.WEB)) {
                nclick = true;
                element = element.substring("nclick:".length());
                log.debug("Will use nclick");
            }
            if (winActiveWait(getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    getSt().setRegion(
                            waitForElementInt(zone, element, index, 0,
                                    getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                    // Here "found" means the element has vanished. Status is true whether it
                    // vanished or the timeout passed; only the found flag tells the two apart.
                    if (getSt().getRegion() == null) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    if (System.currentTimeMillis() - startTime > timeout) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    // The back-off here uses the total time waited so far, rounded down to whole
                    // hundreds: after 450 ms it sleeps 400 ms, and past 1000 ms it sleeps 1000 ms.
                    long timeToSleep = 0;
                    long now = System.currentTimeMillis() - startTime;
                    if (now < 100) {
                        timeToSleep = 100;
                    } else if (now > 1000) {
                        timeToSleep = 1000;
                    } else {
                        timeToSleep = (now / 100) * 100;
                    }
                    com.torlelin.utils.ThreadWaits.sleep(timeToSleep);
                }
                getSt().setText("Vanished: " + getSt().isFound());
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable e) {
            return buildExceptionResponse(e,
                    "Failed to wait for element " + element, DEFAULT_BUILD_RESPONSE);
        }
    }


    @Override
    public Map<?, Object> waitForElementToAppear(String zone, String elementName, int index, int timeout,
                                            Rectangle parentPos, RecognitionMethod method, boolean nclick, String imageName,
                                            boolean fallbackImageQuery, boolean fallbackAreaContainment, Rectangle fallbackArea) {
        ImageRegion r = waitForElementInt(zone, elementName, index, timeout, parentPos, method, nclick, null,
                imageName, fallbackImageQuery, fallbackAreaContainment, fallbackArea, false, getSt());
        HashMap<String, Object> result = new HashMap<>();
        result.put("pos", r);
        return result;
    }




    // modes bits: 1 = nclick, 2 = fallbackImageQuery, 4 = fallbackAreaContainment, 8 = isActionReadyCheck
    final ImageRegion waitForElementInt(String zone, String element, int index,
                                               int timeout, Rectangle rectPos, RecognitionMethod how, int modes,
                                               ImageRegion prev, String imageName, Rectangle fallbackArea) {
        return waitForElementInt(zone, element, index, timeout, rectPos, how,
                (modes & 1) != 0, prev, imageName, (modes & 2) != 0,
                (modes & 4) != 0, fallbackArea, (modes & 8) != 0, getSt());
    }

    /**
     * Polls until the element is found or the timeout (in milliseconds) passes, and returns the
     * region or null. A StopException or XPathListenerException is rethrown; any other exception
     * is recorded in st as an error message and null is returned, unless the device is offline,
     * which becomes an InternalException.
     */
    private ImageRegion waitForElementInt(String zone, String element, int index,
                                                 int timeout, Rectangle rectPos, RecognitionMethod how, boolean nclick,
                                                 ImageRegion prev, String imageName, boolean fallbackImageQuery,
                                                 boolean fallbackAreaContainment, Rectangle fallbackArea, boolean isActionReadyCheck,
                                                 CommandResult2 st) {
        loginfo("waitForElementInt: z=" + zone + ", e=" + element + ", i=" + index
                + ", t=" + timeout + ", " + how);
        controllerUI.report("Test_Executor", "Waiting for element: " + element, LogLevel.Debug);
        DeviceDriver myUI = getUiHandler();
        if (myUI.isEmulator()) {
            // On an emulator the timeout is doubled, so a 10000 ms click timeout waits up to 20000
            // ms.
            timeout *= 2;
        }
        DeviceType deviceType = myUI.getDeviceType();
        // getFrame decides whether a fresh screen frame is fetched. It stays false for hybrid or
        // native ELEMENT/COMPLEX objects, and for COMPOSE and OCR, because those methods are not
        // listed in this switch.
        boolean getFrame = false;

        boolean needToFindHybridElement = false;
        switch (how) {
            case ELEMENT:
                List<ComplexObject> taplist = zoneController.getElementsNamed(zone, element);
                if (taplist.size() > 0) {
                    getFrame = !taplist.get(0).isHybrid() && !taplist.get(0).isNative();
                    if (taplist.get(0).isHybrid() && !taplist.get(0).hasWebValue()) {
                        // A hybrid object without a stored hybrid element gets one attached later
                        // from the WP8 dump, and only after an image match has been found.
                        needToFindHybridElement = true;
                    }
                }
                break;
            case COMPLEX:
                ComplexObject complex = zoneController.findVisibleElement(zone, element);
                if (complex != null) {
                    getFrame = !(complex.isHybrid() || complex.isNative());
                }
                break;
            case  NATIVE:
            case WEB:
                getFrame = true;
                break;
        }

        st.setScreen(getScreen(getFrame));
        String resolvedElement = myUI.createCapture(languageProperties).convert(zone, element,
                myUI.isBusy());
        ImageRegion result = null;

        long startTime = System.currentTimeMillis();
        try {
            long lastCalc = -1;
            // The loop always runs at least once, so a timeout of 0 still performs one search.
            while (true) {
                checkStop();
                long startCalc = System.currentTimeMillis();
                switch (how) {
                    case ELEMENT:
                        result = zoneController.findInZoneByName(resolvedElement, zone, index, rectPos, getScreen(getFrame).getImage());
                        if (deviceType == DeviceType.WP8 && needToFindHybridElement && result != null) {
                            WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                            DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                            HybridWebElement elm = new CoordinateElementLocator(wpUI,
                                    result.getCorner(), false).toHybridElement(wpUI.buildElementTree(root));
                            if (elm != null) {
                                result.setElement(elm);
                            }
                        }
                        break;
                    case COMPLEX:
                        // Query
                        log.debug("(" + (System.currentTimeMillis() - startTime) + ") start identify");
                        ImageIdentifier id = new ImageIdentifier();
                        Frame2 screen = getScreen(getFrame);
                        ImageSearchState imageSearchState = id.identify(zoneController, myUI, zone,
                                resolvedElement, (screen == null ? null : screen.getImage()),
                                rectPos, index, false, timeout, true, getWindow().equals(rectPos) ? true : false,
                                language, fallbackAreaContainment, fallbackArea, project, defaultWebView, this);
                        // A WP8 fallback region is picked here, but it is replaced below by
                        // imageSearchState.getRegion(), which becomes the final result of this
                        // case.
                        if (myUI.getDeviceType() == DeviceType.WP8 && imageSearchState.fallbackFound) {
                            result = imageSearchState.fallbackRegion;
                        } else {
                            if (deviceType == DeviceType.WP8 && result != null) {
                                WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                                DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                                HybridWebElement elm = new CoordinateElementLocator(wpUI,
                                        result.getCorner(), false).toHybridElement(wpUI.buildElementTree(root));
                                if (elm != null) {
                                    result.setElement(elm);
                                }
                            }
                        }
                        log.debug("(" + (System.currentTimeMillis() - startTime) + ") end identify");

                        // A miss is thrown and caught right away, only to log a warning; result
                        // stays null and the polling continues.
                        try {
                            imageSearchState.screen = screen;
                            imageSearchState.xOffset = rectPos.x;
                            imageSearchState.yOffset = rectPos.y;
                            result = imageSearchState.getRegion();

                            if (result == null) {
                                throw new InternalException(null, "Element " + resolvedElement + " was not found", InternalException.ELEMENT_IDENTIFICATION);
                            }

                        } catch (Throwable e) {
                            logwarn("waitForElementInt", e);
                        }


                        break;
                    case NATIVE:
                        // A rectangle equal to the whole window is turned into null, meaning no
                        // area restriction is passed on.
                        if (getWindow().equals(rectPos)) {
                            rectPos = null;
                        }

                        long startNative = System.currentTimeMillis();
                        String xpath = resolvedElement;
                        // The prefix is matched without regard to case, so "XPath=//a" also takes
                        // this path. The prefix is stripped before the query is used.
                        if (xpath != null && xpath.toLowerCase().startsWith("xpath=")) {
                            xpath = xpath.substring("xpath=".length());
                            result = getIdleObjPosition(xpath, zone, index, rectPos, fallbackAreaContainment, fallbackArea, isActionReadyCheck);
                        } else if (xpath != null && xpath.toLowerCase().startsWith("nixpath=")) {
                            xpath = xpath.substring("nixpath=".length());
                            DumpNode dump = checkMobileListeners(rectPos, zone);
                            // Mobile listeners may supply the dump; a fresh dump that includes
                            // Safari webviews is taken only when they return none or an invalid
                            // one.
                            if (dump == null || !dump.isValid()) {
                                DumpOptions dumpOptions = DumpOptions.builder().refresh(true).option("safari.webview.include", "true").build();
                                dump = getDumpSearch(isActionReadyCheck, null, dumpOptions);
                            }
                            result = com.torlelin.image.locator.ElementFinder.getInstance().findNth(index, rectPos, fallbackAreaContainment, fallbackArea, xpath, dump);

                        } else {
                            long inTimeOut = 1000;
                            // A zero timeout also makes the inner native search return at once,
                            // instead of waiting up to 1000 ms.
                            if (timeout == 0) {
                                inTimeOut = 0;
                            }
                            try {
                                myUI.findElementInArea(null, xpath, index, inTimeOut, rectPos, fallbackAreaContainment, fallbackArea);
                                result = myUI.getState(true);
                            } catch (ElementNotFoundException e) {
                                st.setErrorMessage("Native Element " + xpath + " was not found");
                            }
                        }

                        // The dimension check runs even when result is null, and before the "not
                        // found" log line.
                        assertElementDimension(result);
                        log.debug("Native analyze time: " + (System.currentTimeMillis() - startNative));
                        if (result == null) {
                            loginfo("Native Element " + xpath + " was not found");
                        }
                        break;
                    case WEB:
                        if (getWindow().equals(rectPos)) {
                            rectPos = null;
                        }
                        try {
                            String dom = "text";
                            resolvedElement = modifyElementNameIfNeeded(resolvedElement);
                            String query = resolvedElement;
                            boolean usingDeviceDumpForXPath = true;

                            // The text before the first '=' selects the DOM type and the rest is
                            // the query, so "css=a=b" gives dom "css" and query "a=b". With no
                            // '=', dom stays "text" and the whole string is the query.
                            int pos = resolvedElement.indexOf('=');
                            if (pos >= 0) {
                                dom = resolvedElement.substring(0, pos);
                                query = resolvedElement.substring(pos + 1);
                            }

                            if (dom != null && dom.toLowerCase().startsWith("xpath")) {
                                usingDeviceDumpForXPath = false;

                                // On-device XPath is used only when the query refers to none of
                                // the listed attributes. Any attribute such as @text or @x sends
                                // the query back to the idle-object search.
                                if (onDeviceXPath) {
                                    log.info("On device XPath was set to true");
                                    if (query != null && (query.contains("@onScreen") || query.contains("@top")
                                            || query.contains("@css") || query.contains("@width")
                                            || query.contains("@height") || query.contains("@x")
                                            || query.contains("@y") || query.contains("@hidden")
                                            || query.contains("@text") || query.contains("@nodeName"))) {
                                        log.info("Will not use on device XPath due to xpath competabilities");
                                        usingDeviceDumpForXPath = false;
                                    } else {
                                        usingDeviceDumpForXPath = true;
                                    }
                                }
                            }

                            if (usingDeviceDumpForXPath == false) {
                                try {
                                    log.warn("getUIHandler is" + myUI.getDeviceType() + " Class: "
                                            + myUI.getClass().toString());
                                } catch (Exception e) {
                                }
                                result = getIdleObjPosition(query, zone, index, rectPos, fallbackAreaContainment, fallbackArea, isActionReadyCheck);

                            } else {
                                // The cast assumes that listener results in the WEB path are
                                // HybridWebElements; a ClassCastException would be caught below
                                // and logged.
                                HybridWebElement hybridElement = (HybridWebElement) checkMobileListeners(rectPos, zone);
                                if (hybridElement == null) {
                                    hybridElement = (HybridWebElement) myUI
                                            .findImageElement(defaultWebView, 0, dom, query, index, fallbackImageQuery,
                                                    rectPos, fallbackAreaContainment, webAutoScroll);
                                }
                                if (hybridElement != null) {
                                    org.openqa.selenium.Point loc = hybridElement.getLocation();
                                    org.openqa.selenium.Dimension dim = hybridElement.getSize();
                                    org.openqa.selenium.Point webLoc = hybridElement.getWebViewElement().getLocation();
                                    org.openqa.selenium.Dimension webDim = hybridElement.getWebViewElement().getSize();
                                    result = ImageRegion.newBuilder()
                                            .withPositionXY(loc.x, loc.y)
                                            .withWidth(dim.width)
                                            .withHeight(dim.height)
                                            .withMinCorner(
                                                    loc.x + dim.width/2,
                                                    getScreenLimitation(webLoc.x, webDim.getWidth(), myUI.getLatitude()),
                                                    loc.y + dim.height/2,
                                                    getScreenLimitation(webLoc.y, webDim.getHeight(), myUI.getLongitude())
                                            )
                                            .withElement(hybridElement)
                                            .build();

                                } else if (result == null) {
                                    throw new InternalException(null, "Element " + resolvedElement + " was not found", InternalException.ELEMENT_IDENTIFICATION);

                                }
                            }
                        } catch (NoWebInspectorDetected | XPathListenerException e) {
                            throw e;
                        } catch (Throwable e) {
                            logwarn("waitForElementInt ", e);
                        }
                        break;
                    case COMPOSE:
                        screen = getScreen(getFrame);
                        result = zoneController.findRepeatedByZoneName(zone, resolvedElement, index, nclick, rectPos, prev, screen.getImage());
                        break;
                    case OCR:
                        OcrMatch[] match = OcrHelper.getInstance().findText(
                                modifyElementNameIfNeeded(resolvedElement), getScreenInFullQuality(getFrame).getImage(), rectPos,
                                ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, imageName != null, ocrTrainingPath,
                                imageName, sensitivity, language, fallbackAreaContainment, fallbackArea, ignoreOcrRecommendation);
                        // The index counts into the OCR matches; an index beyond the match count
                        // leaves result null. Offsets are zero when area containment is on, so
                        // match coordinates are then used unshifted.
                        if (index < match.length) {
                            result = match[index]
                                    .buildMatch(getScreenInFullQuality(getFrame),
                                            fallbackAreaContainment ? 0 : rectPos.x,
                                            fallbackAreaContainment ? 0 : rectPos.y);
                            if (deviceType == DeviceType.WP8 && result != null) {
                                WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                                DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                                HybridWebElement elm = new CoordinateElementLocator(wpUI, result.getCorner(),
                                        false).toHybridElement(wpUI.buildElementTree(root));
                                if (elm != null) {
                                    result.setElement(elm);
                                }

                            }
                        }
                        break;
                    default:
                        throw new InternalException(null, "Unknown identification method " + how, InternalException.USER_INPUT_ERROR);
                }

                if (result != null) {
                    log.debug("Element identified: " + result.toString());
                    controllerUI.report("Test_Executor", "Element found, (" + result.getCenter().x + ","
                            + result.getCenter().y + "). " + "Total search time is "
                            + (int) ((System.currentTimeMillis() - startTime) / 1000L) + " sec.", LogLevel.Debug);
                    if (result.getPosition() != null) {
                        myUI.markFoundArea(new Rectangle(result.getPosition().x, result.getPosition().y,
                                result.getWidth(), result.getHeight()));
                    }
                    break;
                }
                // The timeout check comes after the search, so an element found on the last pass
                // is still returned.
                if (System.currentTimeMillis() - startTime > timeout) {
                    break;
                }
                // Waits as long as the last search took, bounded to the range 100–1000 ms. A 40 ms
                // search sleeps 100 ms, a 350 ms search sleeps 350 ms, and a 2500 ms search sleeps
                // 1000 ms.
                long sleepTime = 0;
                long now = System.currentTimeMillis() - startCalc;
                if (now < 100) {
                    sleepTime = 100;
                } else if (now > 1000) {
                    sleepTime = 1000;
                } else {
                    sleepTime = now;
                }
                ThreadWaits.sleep(sleepTime);
            }
        } catch (StopException e) {
            throw e;
        } catch (XPathListenerException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is first checked against device connectivity; a disconnected
            // device is reported as offline instead of as a lookup error.
            if (!verifyDeviceConnected(getAppTitle())) {
                throw new InternalException(e, "The device is offline", InternalException.DEVICE_INTERACTION);
            }
            log.error("Failed to wait for element", e);
            if (e.getCause() != null && e.getCause() instanceof XPathExpressionException) {
                st.setErrorMessage("Invalid XPath expression");
            } else if (e instanceof NoWebInspectorDetected){
                st.setErrorMessage(e.getMessage());
                st.setException(e);
            } else if (e.getMessage() != null) {
                st.setErrorMessage(e.getClass().getSimpleName()+": " + e.getMessage());
            } else {
                st.setErrorMessage("Unexpected error in waiting for element: " + e.getClass().getSimpleName());
                st.setException(e);
            }
        }
        log.debug("(" + (System.currentTimeMillis() - startTime) + ") end wait");
        return result;
    }

    private static String convertTypeToZoneName(String name) {

        if ("native".equalsIgnoreCase(name)) {
            return "NATIVE";
        } else if ("web".equalsIgnoreCase(name)) {
            return "WEB";
        }
        return name;
    }

    @RpcHidden
    public List<String> findElements(BaseStrategy context, String parentXPath, String locator, String value) {
        checkStop();
        if (context == null) {
            throw new InternalException(null, "'context' is null", InternalException.USER_INPUT_ERROR);
        }

        if (locator == null) {
            throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
        } else if (!"xpath".equalsIgnoreCase(locator)) {
            throw new InternalException(null, "'by' = '" + locator + "'. Only by='xpath' syntax supported", InternalException.USER_INPUT_ERROR);

        }

        if (value == null) {
            throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
        }
        String qzone = parentXPath != null && !parentXPath.trim().isEmpty() ? "parentXPath='"
                + parentXPath + "'" : "parentXPath is empty";
        String appType = context.getAppType().kind;

        loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", qzone,
                appType, locator, value));

        String absoluteXPath = CacheEntry.qualifyXpath(parentXPath, value);
        String locatorValue = locator + "=" + absoluteXPath;

        ElementCountWaiter elementCountWaiter = new ElementCountWaiter(this, appType, locatorValue,
                getWindow(), clickTimeout);

        elementCountWaiter.run();
        try {
            // The wait is never shorter than 3000 ms. For example, a clickTimeout of 10000 waits
            // 10000 ms, while a clickTimeout of 1000 still waits 3000 ms.
            elementCountWaiter.join(Math.max(clickTimeout, 3000));
        } catch (InterruptedException e) {
            // Restoring the interrupted flag lets callers further up the stack still see the
            // interruption after it is wrapped in a RuntimeException.
            Thread.currentThread().interrupt(); // Restore the interrupted status
            throw new RuntimeException("Interrupted while waiting for element count", e);
        }

        int count = elementCountWaiter.getCount();
        // No matches is not an error here; the caller gets an empty list, so a missing element is
        // reported as "none found" rather than as a failure.
        if (count == 0) {
            return new ArrayList<>();
        }

        RecognitionMethod checkZoneAndElement = checkZoneAndElement(appType, value);

        List<String> elements = new ArrayList<>();
        int searchOpt = 2;
        // The index starts at 1 because it is fed to an indexed XPath, whose positions are
        // 1-based.
        for (int i = 1; i <= count; i++) {
            String elementName = CacheEntry.indexedXpath(absoluteXPath, i);
            ImageRegion defaultImageRegion = waitForElementInt(
                    appType, "xpath=" + elementName, 0, clickTimeout,
                    getWindow(), checkZoneAndElement, searchOpt, null, textColor, null);
            // The returned strings are ids issued by the cache, not XPaths.
            // getElementDataFromAppiumId resolves them back to their entries.
            elements.add(mAppiumCache.add(context, elementName, defaultImageRegion));
            // Only the first element is searched with option 2. Every later index uses 10, so
            // moving this assignment changes how the first lookup behaves.
            searchOpt = 10;
        }

        return elements;
    }

    @RpcHidden
    public CacheEntry getElementDataFromAppiumId(String id) {
        return mAppiumCache.getById(id);
    }

    public Map<?, Object> getCurrentBrowserTabId() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Current Window Handle.");
            DeviceDriver uiHandler = getUiHandler();
            // Handlers that are not a Device are reported as "no device" instead of being called.
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            String tabId = uiHandler.getCurrentBrowserTabId();
            getSt().setText(tabId);
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get current Window Handle.");
        }
    }

    public Map<?, Object> getBrowserTabIdList() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Current Window Handles.");
            DeviceDriver uiHandler = getUiHandler();
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            List<String> tabIds = uiHandler.getBrowserTabs();
            getSt().setTexts(tabIds.toArray(new String[0]));
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get Window Handles.");
        }
    }

    public Map<?, Object> switchToBrowserTab(String tab) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Switch to Window.");
            DeviceDriver uiHandler = getUiHandler();
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            boolean switched = uiHandler.hasFeature(tab);
            getSt().setStatus(switched);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to Switch to Window.");
        }
    }


    /**
     * The name comparison ignores case. Any name other than web, native or non-instrumented is
     * rejected as user input.
     */
    private Document dump(String dumpType) {
        DumpType type = null;
        if (dumpType.equalsIgnoreCase("web")) {
            type = DumpType.WEB;
        } else if (dumpType.equalsIgnoreCase("native")) {
            type = DumpType.APP;
        } else if (dumpType.equalsIgnoreCase("non-instrumented")) {
            type = DumpType.OUT_APP;
        } else {
            throw new InternalException(null, "Dump type is not supported: "
                                              + dumpType, InternalException.USER_INPUT_ERROR);
        }

        DumpNode dump = DeviceDumps.getDump(type, (Device) getUiHandler(),
                defaultWebView);
        return DumpWriter.toXmlDocument(dump, false);
    }

    /**
     * The check fails only when both width and height are 0. A region that is 0 wide but not 0
     * high passes. If the property cannot be read, the assertion stays on.
     */
    private void assertElementDimension(ImageRegion region) {
        boolean assertDimension = true;
        try {
            assertDimension = ProjectManager.getInstance().getCurrentProject()
                    .isFlagSet(ProjectProperty.ASSERT_ELEMENT_DIMENSION);
        } catch (InternalException e) {
            log.debug("Could not parse property, using true a default.", e);
        }

        if (assertDimension && region != null) {
            int width = region.getWidth();
            int height = region.getHeight();
            if (width == 0 && height == 0) {
                throw new InternalException(
                        null,
                        "Element can't have zero size. To disable this assertion use "
                        + ProjectProperty.ASSERT_ELEMENT_DIMENSION
                        + "=false in app.properties.",
                        InternalException.OPERATION_FAILURE);
            }
        }
    }

    private ImageRegion getIdleObjPosition(String elementData, String zone,
                                           int index, Rectangle regionRect, boolean canReuseDump,
                                           Rectangle hintRect, boolean clickableAttr) {

        // A cache hit returns straight away, with no dump taken, no visibility check and no
        // busy/idle wait.
        ImageRegion cachedRegion = mAppiumCache.find(zone, elementData);
        if (cachedRegion != null) {
            return cachedRegion;
        }

        // This default of 1500 ms is used when the project property cannot be read.
        int idleTimeout = 1500;
        boolean assertIdle = false;

        Device device = (Device) getUiHandler();

        try {
            idleTimeout = ProjectManager.getInstance().getCurrentProject()
                    .getFlagIndex(ProjectProperty.ELEMENT_IDLE_TIMEOUT);
        } catch (Exception e) {
            log.warn("Using default value: " + idleTimeout, e);
        }

        try {
            assertIdle = device.isSupported();
        } catch (Exception e) {
            log.warn("Using default value: " + assertIdle, e);
        }

        ImageRegion region = null;
        StopWatch sw = new StopWatch();
        sw.start();
        // The loop polls every 40 ms until the element reports not busy or idleTimeout has
        // elapsed. The first pass does not sleep, because region is still null.
        do {
            if (null != region) {
                log.debug("Element is busy being drawn, waiting for it to complete loading");
                ThreadWaits.sleep(40L);
            }

            // Listeners run before the zone search. A matching listener throws
            // XPathListenerException, which ends this lookup.
            DumpNode dump = checkMobileListeners(regionRect, zone);
            if (dump == null) {
                if (PlatformType.NATIVE.is(zone)) {
                    dump = getDumpSearch(canReuseDump, null, false);

                } else if (PlatformType.WEB.is(zone)) {
                    // The previous web dump is reused only when the caller allows it. Otherwise a
                    // fresh dump is taken and remembered for the next reuse.
                    if (null != lastWebDump && canReuseDump) {
                        dump = lastWebDump;
                    } else {
                        WebDumpLoader webDumpSource = HybridWebElement.createWebDump(device, defaultWebView);
                        DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                        DumpWebElement imageElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                        UIElementDumpNode.markOnScreen(imageElement, device.getScreenBounds());
                        UIElementDumpNode.markTop(imageElement);

                        dump = imageElement;
                        lastWebDump = dump;
                    }
                }
            }

            if (dump == null) {
                throw new InternalException(null,
                        "Can't get dump from Device",
                        InternalException.ELEMENT_IDENTIFICATION);
            }

            ImageRegion futureRegion = ElementFinder.getInstance().findNth(
                    index, regionRect,
                    clickableAttr, hintRect, elementData, dump);

            boolean isRegionVisible = true;
            if (null != futureRegion) {
                com.torlelin.image.locator.ElementQuery searchCriteria = new com.torlelin.image.locator.ElementQuery(index, regionRect,
                        clickableAttr, hintRect);
                isRegionVisible = device.isRegionVisible(futureRegion.asRectangle(),
                        searchCriteria, futureRegion.getSearchElement().isWeb());
            }

            // scroll the element into view
            if (webAutoScroll && null != futureRegion
                    && (!isRegionVisible || futureRegion.getSearchElement().isEditable())
                    && futureRegion.getSearchElement() instanceof DumpWebElement) {
                try {
                    if (!isRegionVisible) {
                        ((DumpWebElement) futureRegion.getSearchElement())
                                .execute(device, ImageOperationType.FORCE_MAKE_VISIBLE);
                    } else {
                        ((DumpWebElement) futureRegion.getSearchElement())
                                .execute(device, ImageOperationType.MAKE_VISIBLE);
                    }
                    // Scrolling moves elements, so the page is dumped again and the element is
                    // searched again to get its post-scroll coordinates.
                    WebDumpLoader webDumpSource = HybridWebElement.createWebDump(device, defaultWebView);

                    DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                    DumpWebElement imageElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                    UIElementDumpNode.markOnScreen(imageElement, device.getScreenBounds());
                    UIElementDumpNode.markTop(imageElement);

                    futureRegion = ElementFinder.getInstance().findNth(
                            index, regionRect,
                            clickableAttr, hintRect, elementData, imageElement);

                } catch (Exception e) {
                    // A scroll failure is only logged, and the region found before scrolling is
                    // kept.
                    log.warn("Failed to scroll the element into view", e);
                }
            }

            // Missing on the first pass returns null without waiting. Missing on a later pass
            // keeps the last region seen, so the loop goes on checking that region's busy flag.
            if (null == futureRegion && null == region) {
                // no element found right away, time out immediately.
                return null;
            } else if (null != futureRegion) {
                region = futureRegion;
            } else {
                log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
            }

            String busyPropertyValue = null;
            try {
                busyPropertyValue = region.getSearchElement()
                        .getPropertyValue("busy");
                // A missing busy property counts as not busy, because the default is false.
                if (!StringHelper.toBoolean(busyPropertyValue, false)) {
                    return region;
                }
                // else, objects is busy

            } catch (InternalException e) {
                log.error("Cannot parse busy property value: '"
                        + busyPropertyValue + "'.", e);
                // return the object on a parsing exception.
                return region;
            }

        } while (sw.getTime() < idleTimeout);

        log.debug("Reached idle timeout: " + idleTimeout + "ms");

        // element is still considered busy after the timeout
        if (assertIdle) {
            throw new InternalException(
                    null,
                    "The element was found in a busy state. It is still busy after exceeding a timeout of: "
                    + idleTimeout
                    + "[milliseconds].\n"
                    + "To disable the idle assertion use: "
                    + ProjectProperty.ASSERT_ELEMENT_IDLE
                    + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }

        return region;
    }

    private int getScreenLimitation(int position, int dimension, double adjustVal) {
        return (int) ((position + dimension) * adjustVal);
    }

    private DumpNode checkMobileListeners(Rectangle regionRect, String zone) {

        DumpNode result = null;
        DumpWebElement imageElementWeb = null;
        DumpNode imageElement = null;

        DeviceDriver uiHandler = getUiHandler();
        boolean webException = false;

        // Listeners are not evaluated while in recovery, so recovery actions cannot retrigger
        // them.
        if (!inRecovery) {

            ImageRegion futureRegion = null;
            // The listeners are held in a LinkedHashMap, so they are checked in insertion order
            // and the first one that matches wins. At most one native dump and one web dump are
            // taken per call, and they are shared by all listeners.
            Iterator<String> iterator = xpathListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                XPathListenerConfig xpathListener = xpathListeners.get(name);
                String xpath = xpathListener.xpath;
                // The "xpath=" prefix is stripped case-insensitively. It is 6 characters long, so
                // "XPATH=//a" becomes "//a".
                if (xpath.toLowerCase().startsWith("xpath=")) {
                    xpath = xpath.substring(6);
                }
                String type = xpathListener.type;

                try {
                    if (PlatformType.NATIVE.is(type) && imageElement == null) {
                        ((Device) uiHandler).setHidden(true);
                        imageElement = getDumpSearch(false, null, false);
                        ((Device) uiHandler).setHidden(false);
                    } else if (PlatformType.WEB.is(type) && imageElementWeb == null
                               && !webException) {
                        try {
                            ((Device) uiHandler).setLocked(true);
                            WebDumpLoader webDumpSource = HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);

                            DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                            DumpWebElement webElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                            UIElementDumpNode.markOnScreen(webElement, ((Device) uiHandler).getScreenBounds());
                            UIElementDumpNode.markTop(webElement);

                            imageElementWeb = webElement;

                        } catch (Exception e) {
                            // After one web dump failure, no further web dumps are attempted
                            // during this call, even if more web listeners follow.
                            webException = true;
                        } finally {
                                ((Device) uiHandler).setLocked(false);

                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to take " + type + " dump. " + e.getMessage());
                    ((Device) uiHandler).setHidden(false);
                }

                if (PlatformType.WEB.is(type) && imageElementWeb != null) {
                    futureRegion = ElementFinder.getInstance().findNth(0, regionRect, false, null, xpath, imageElementWeb);
                } else if (PlatformType.NATIVE.is(type) && imageElement != null) {
                    futureRegion = ElementFinder.getInstance().findNth(0, regionRect, false, null, xpath, imageElement);
                }

                if (null != futureRegion) {
                    log.info("xpath listener identified: " + xpath);
                    XPathListenerException e = new XPathListenerException();
                    e.listener = xpathListener;
                    throw e;

                }

            }
        }

        // The dump that matches the zone is handed back so getIdleObjPosition can search it
        // without dumping again. The result is null when no dump of that kind was taken.
        if (PlatformType.NATIVE.is(zone)) {
            result = imageElement;
        } else if (PlatformType.WEB.is(zone)) {
            result = imageElementWeb;
        }

        return result;
    }

    private DumpNode getDumpSearch(boolean canReuseDump, DeviceDriver deviceHandler, boolean ignored) {
        // Native dumps are cached in lastNativeDump and reused only when canReuseDump is true.
        // The boolean third parameter plays no part in the result.
        DumpNode dump = !canReuseDump || lastNativeDump == null ? null
                : lastNativeDump;
        if (dump == null) {
            if (deviceHandler == null)
                deviceHandler = getUiHandler();
            if (deviceHandler instanceof Device) {
                dump = lastNativeDump = deviceHandler.getDump();
            } else {
                throw new InternalException(null,
                        "Can't get UI dump; No Device is set.",
                        InternalException.USER_INPUT_ERROR);
            }
        }
        return dump;
    }

    /**
     * This overload is chosen by passing a DumpOptions argument. It caches in its own field,
     * separate from the native dump cache.
     */
    private DumpNode getDumpSearch(boolean canReuseDump, DeviceDriver deviceHandler, DumpOptions dumpOptions) {
        DumpNode dump = !canReuseDump || lastDumpNonInstrumented == null ? null
                : lastDumpNonInstrumented;
        if (dump == null) {
            if (deviceHandler == null)
                deviceHandler = getUiHandler();
            {
                dump = lastDumpNonInstrumented = deviceHandler.dumpUi(
                        dumpOptions);
            }
        }
        return dump;
    }

    @Override
    public Map<String, ?> click(String zone, String element, int x, int y) {
        return click(zone, element, x, y, 0, 0);
    }

    public Map<String, ?> rightClick(String zone, String element, int x, int y,
                                    int iterations, int interval) {
        return clickInt(zone, element, x, y, iterations, interval, true,
                defaultClickDownTime);
    }

    public Map<String, ?> click(String zone, int element, int x, int y,
                                int iterations, int interval) {
        return click(zone, String.valueOf(element), x, y, iterations, interval);
    }

    public Map<String, ?> click(String zone, String element, int x, int y,
                                int iterations, int interval) {
        return clickInt(zone, element, x, y, iterations, interval, false,
                defaultClickDownTime);
    }

    @Override
    public Map<String, ?> clickCoordinate(int x, int y, int fingerId) {
        setCommandLogLine(getSt(), "Click at window offset x: " + x + ", y: " + y);

        try {
            boolean exists = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (exists) {
                getSt().setStatus(true);

                // add click point to image
                Point scaled = new Point(appX + x, appY + y);
                // The marker is a 9x9 box centred on the click point, with its corner 4 pixels up
                // and left. For example, x=100 with appX=0 covers 96 to 104.
                ImageRegionBuilder imageRegionBuilder = ImageRegion.newBuilder()
                        .withScreen(getScreen(true))
                        .withCenter(scaled)
                        .cornerAtCenter()
                        .withHeight(9).withWidth(9)
                        .withPosition(new Point(appX + x - 4, appY + y - 4));
                Object webElement = null;

                getSt().setRegion(imageRegionBuilder.build());

                if (null == webElement) {
                    getUiHandler().performSwipe(getAppTitle(), currentWindowId, appX + x, appY + y, fingerId, false, defaultClickDownTime);
                }
                new Point(appX + x, appY + y);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to click at x: " + x + ", y: " + y, DEFAULT_BUILD_RESPONSE);
        }

        // The flags 1 and 4 are always set. Bit 2 is added only when change-screen is enabled.
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION
                             | GET_MISSING_SCREEN);
    }

    public Map<String, ?> forceTouch(String zone, String element, int viewIndex, int pressDuration, int touchForce, int dx, int dy, int pauseBetween) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Force touch on element '" + element + "'"
                                   + (zone != null ? " in zone " + zone : ""));
        try {
            checkStop();
            RecognitionMethod[] recogMethod = {checkZoneAndElement(zone, element)};
            ImageRegion region = waitForElementInt(zone, element,
                    viewIndex, 10000, getWindow(), recogMethod[0], 0, null, textColor, null);

            getSt().setRegion(region);
            if (getSt().getRegion() != null) {
                Point p = getSt().getRegion().getCenter();
                // Force is clamped to the range 0..100. For example, 150 becomes 100 and -5
                // becomes 0, and each clamp is logged.
                if (touchForce > 100) {
                    touchForce = 100;
                    log.warn("Limited force to max value (100%)");
                } else if (touchForce < 0) {
                    touchForce = 0;
                    log.warn("Limited force to min value (0%)");
                }
                drawArrowWithinBoundaries(dx, dy, p);
                getUiHandler().performTouchSequence(p.x, p.y, pressDuration, touchForce, dx, dy, pauseBetween);
                getSt().setElementFound(true);
                getSt().setStatus(true);
            } else {
                getSt().setElementFound(false);
                getSt().setStatus(false);
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE | CHANGE_SCREEN_OPERATION);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to force touch on element", DEFAULT_BUILD_RESPONSE);
        }
    }

    /**
     * The arrow end is clamped to the screen. For example, start x 300 with dx 200 on a 400-wide
     * screen gives toX = 400. Start x 50 with dx -80 gives toX = 0.
     */
    private void drawArrowWithinBoundaries(int dx, int dy, Point start) {
        DeviceDriver deviceHandler = getUiHandler();
        int screenHeight = (int) deviceHandler.getScreenSize().getHeight();
        int screenWidth = (int) deviceHandler.getScreenSize().getWidth();
        int toX, toY;
        if (dx > 0) {
            if ((start.x + dx) <= screenWidth)
                toX = start.x + dx;
            else
                toX = screenWidth;
        } else {
            if ((start.x + dx) > 0)
                toX = start.x + dx;
            else
                toX = 0;
        }
        if (dy > 0) {
            if ((start.y + dy) <= screenHeight)
                toY = start.y + dy;
            else
                toY = screenHeight;
        } else {
            if ((start.y + dy) > 0)
                toY = start.y + dy;
            else
                toY = 0;
        }
        getSt().setArrowStart(new Point(start.x, start.y));
        getSt().setArrowEnd(new Point(toX, toY));
        deviceHandler.getDistance(getSt().getArrowStart(), getSt().getArrowEnd(), false, false);
    }

    /**
     * Clicks with a click down time of 2 seconds.
     */
    public Map<String, ?> longClick(String zone, String element, int x, int y,
                                    int iterations, int interval) {
        // A click-down time of 2000 ms is what distinguishes a long click from a normal click.
        return clickInt(zone, element, x, y, iterations, interval, false, 2000);
    }

    /**
     * convert percentage (x) to correct click position (on X axe) on the
     * screen.
     */
    public Map<String, ?> p2cx(int row_x) {
        setCommandLogLine(getSt(), "Percentage to pixels");
        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);

        Point point = p2cPoint(row_x);

        if (point != null) {
            response.put("pixel", point.x);
            response.put("text", "Pixels: " + point.x);
        } else {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to get screen dimension");
            response = buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        return response;
    }

    /**
     * convert percentage (y) to correct click position (on Y axe) on the
     * screen.
     */
    public Map<String, ?> p2cy(int row_y) {
        setCommandLogLine(getSt(), "Percentage to pixels");
        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);

        Point point = p2cPoint(row_y);

        if (point != null) {
            response.put("pixel", point.y);
            response.put("text", "Pixels: " + point.y);
        } else {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to get screen dimension");
            response = buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        return response;
    }

    @Override
    public Map<String, ?> getConnectedDevices() {
        setCommandLogLine(getSt(), "Collect all the connected devices");
        getSt().setStatus(true);
        String text = "";
        // Only devices in the Ready, Open or Unknown states are listed, one device-info line each.
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getStatus() == DeviceStatus.Ready
                || device.getStatus() == DeviceStatus.Open
                || device.getStatus() == DeviceStatus.Unknown) {
                text += device.getDeviceInfo().toString() + "\n";
            }
        }

        getSt().setText("\nconnected devices:\n" + text);
        Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);
        response.put("text", text);
        return response;
    }

    public Map<String, ?> getSimCard() {
        return executeCommand(new GetSimCardCommand(getSt(), 5));
    }

    public Map<String, ?> getSimCards(boolean activeSimCardsOnly) {
        return executeCommand(new GetSimCardsCommand(getSt(), activeSimCardsOnly, 5));
    }

    public Map<String, ?> setSimCard(String simCardName) {
        return executeCommand(new SetSimCardCommand(getSt(), simCardName, 5));
    }

    private Map<String, ?> executeCommand(BaseCommand command) {
        // The device is looked up or created from appTitle. Its serial number is appended as a
        // command argument before execute runs.
        Device device = DeviceManager.getInstance().getOrCreateDevice(appTitle);
        if (null != device) {
            try {
                command.addArgument(device.getDeviceInfo().getSerialNumber());
                command.execute();
            } catch (Exception e) {
                return buildExceptionResponse(e, e.getMessage());
            }
        } else {
            // Without a device the command is not executed; only the error message is set before
            // the response is built.
            command.getStatus().setErrorMessage("You must set a device first");
        }
        return buildResponseFromCommandAction(command);

    }

	public Map<String, ?> getPickerValues(String zone, String element, int index, int pickerIndex) {
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Get Picker Values for" + element);
        try {
            checkStop();
            RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
            getSt().setFoundRegion(waitForElementInt(zone, element, index, clickTimeout,getWindow(), recognitionMethod, 0, null, textColor, null));
            if (getSt().getFoundRegion() != null) {
                DumpNode dumpNode = getSt().getSearchElement();
                getSt().setElementFound(true);
                getSt().setValues(getUiHandler().getPickerValues(dumpNode, pickerIndex));
                getSt().setStatus(true);
            } else {
                getSt().setElementFound(false);
                getSt().setStatus(false);
                getSt().setErrorMessage("Picker element " + element + "from zone" + zone + "was not found");
            }
            return buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to execute get picker values", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        }
    }
	
	public Map<String, ?> getElementCount(String zone, String element) {
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Count the number of times '" + element + "' is found");
        try {
        	 checkStop();
        	 int count = getElementCountInt(zone, element, getWindow());
             getSt().setStatus(true);
             Map<String, Object> response = buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN);
             response.put("count", new Integer(count));
             response.put("text", "Count: " + count);
             return response; 
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to execute get element count", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        }
    }
	
	/**
	 * returns all values with property of the specified zone and element
	 *
	 * @param zone    zone of element
	 * @param element element name to search
	 * @param property xpath property 
	 * @return all values with property of the specified zone and element
	 */
	public Map<String, ?> getAllValues(String zone, String element, String property) {		
		element = modifyElementNameIfNeeded(element);
	
		setCommandLogLine(getSt(), "Get all values with property - " + property + " - for " + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
        
        List<String> values = null;
        getSt().setScreen(getScreen(true));
        checkZoneAndElement(zone, element);

        try {
        	DumpNode[] dumpNodeArr = null;
        	winActiveWait(getSt());       	
        	String[] xpathProp = getXPath(zone, element, 0);
			if (xpathProp == null) {
				throw new InternalException(null, Resources.getString("message.non.zone.support.error"), InternalException.USER_INPUT_ERROR);
			}
        	String locator = xpathProp[1];
        	DeviceDriver driver = getUiHandler();
        	// xpathProp[0] is the tree kind produced by getXPath ("WEB" or "NATIVE"), and
        	// xpathProp[1] is the locator, which may be null when valueToXPath got a null value.
        	if (xpathProp[0].equals("WEB")) {
        		if (locator != null) {
					if(locator.toLowerCase().startsWith("xpath=")) {
						locator = locator.substring("xpath=".length());
					}
					WebDumpLoader webTree = HybridWebElement.createWebDump((Device)driver, defaultWebView);
					DumpTreeNode root = new DumpTreeNode(null, null);
					DumpWebElement webRoot = new DumpWebElement(root, webTree, null);				
					Rectangle rect = null;
					// A locator mentioning "onscreen" limits the web query to the visible screen
					// bounds; otherwise the area is null and the whole web tree is searched.
					if(locator.toLowerCase().contains("onscreen")) {
						rect = driver.getScreenBounds();
					}					
					dumpNodeArr = ElementFinder.getInstance().queryElements(locator, webRoot, SearchOptionsFactory.withSorted(true).setClip(rect));
				}
        	} else {
        		DumpNode dumpTree = driver.getDump();
        		// fixElementName returns a locator starting with a six-character prefix ("xpath="
        		// is six characters); substring(6) strips it, so this assumes the native locator
        		// always carries that prefix.
        		String locatorName = fixElementName(driver, PlatformType.NATIVE, locator).substring(6);
        		dumpNodeArr = ElementFinder.getInstance().findArray(locatorName, dumpTree, false, true);
        	}
        	
        	List<DumpNode> nodesWithProperty = new ArrayList<DumpNode>();
        	values = Lists.newArrayList();
        	String xPathProperty = property;
        	// When no nodes match the locator, values stays empty and the status below becomes
        	// false. When nodes match but none carries the property, the single string "NULL" is
        	// returned, so the status is still true.
        	if(dumpNodeArr != null && dumpNodeArr.length > 0) {
        		for (DumpNode dumpNode : dumpNodeArr) {
        			nodesWithProperty.addAll(getAllElementsWithProperty(xPathProperty, dumpNode));
        		}
        		if(nodesWithProperty.size() > 0) {
            		values.addAll(Collections2.transform(nodesWithProperty, new PropertyValueFunction(this, xPathProperty)));            		
            	} else {
            		values.add("NULL");
            	}
            }

			getSt().setStatus(values.size() > 0);
    		// The array is presized to the list length so toArray fills it in place. For example,
    		// with 3 values this gives a 3-element array, and the text is a newline followed by
    		// each value on its own line.
    		getSt().setValues(new String[values.size()]);
            getSt().setValues(values.toArray(getSt().getValues()));
            
            StringBuffer sb = new StringBuffer();
            for (String value : getSt().getValues()) {
            	sb.append(value + "\n");
            }
            getSt().setText("\n" + sb.toString());
            
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to get All values with property of '" + element + "'", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        }
	    
	    return buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN);
	}
	
	/**
	 * Depth-first, pre-order walk: a node holding the property is added before its descendants, so
	 * the result keeps tree order. It recurses once per nesting level, so a very deep dump uses
	 * stack in proportion.
	 */
	private List<DumpNode> getAllElementsWithProperty(String property, DumpNode dumpNode) {
		List<DumpNode> returnList = Lists.newArrayList();
		if(dumpNode.getPropertyValue(property) != null) {
			returnList.add(dumpNode);
		}
		for (DumpNode child : dumpNode.getChildren()) {
			List<DumpNode> childMatches = getAllElementsWithProperty(property, child);
			returnList.addAll(childMatches);
		}
		return returnList;
	}
	
	/**
	 * Returns {kind, locator} only for NATIVE, WEB and COMPLEX elements that have a native or web
	 * value; ELEMENT, COMPOSE, OCR and other methods return null, and getAllValues reports that as
	 * unsupported user input. The flag parameter is not read here.
	 */
	private String[] getXPath(String zone, String element, int flag) {
		RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
		winActiveWait(getSt());
		switch (recognitionMethod) {
		case ELEMENT:
			return null;
		case COMPLEX:
			ComplexObject co;
			DeviceDriver uiHandler = getUiHandler();
			DeviceType devType = uiHandler.getDeviceType();
			co = zoneController.findVisibleElement(zone, element);
			// For a complex object, a native value for the current device type is preferred over
			// its web property and value.
			if (co != null && co.supportsDevice(devType) && co.getNativeValue(devType) != null)
				return new String[] { "NATIVE", valueToXPath(co.getNativeValue(devType), null) };
			else if (co != null && co.isWeb())
				return new String[] { "WEB", valueToXPath(co.getWebProperty() + "=" + co.getWebValue(), null) };
			else
				return null;
		case NATIVE:
			return new String[] { "NATIVE", valueToXPath(element, null) };
		case WEB:
			return new String[] { "WEB", valueToXPath(element, null) };
		case COMPOSE:
			return null;
		case OCR:
			return null;
		default:
			return null;
		}
	}
	
	private String valueToXPath(String value, String extraCondition) {
		if (value == null)
			return value;
		
		if (extraCondition == null)
			extraCondition = "";
		
		if(value.toLowerCase().startsWith("xpath=")) {
			return value;
		}
		
		int separator = value.indexOf('=');
		
		// With no '=', the whole value is matched against the text attribute;
		// generateConcatForXPath is used so the text can be quoted inside the XPath.
		if (separator == -1) {
			return "xpath=//*[@text=" + XPathUtils.generateConcatForXPath(value) + " " + extraCondition + "]";
		} else {
			if(value.toLowerCase().startsWith("/")) {
				return value;
			}
			// The split is at the first '=', so in "text=a=b" the attribute is "text" and the
			// value is "a=b".
			String attributeValue = value.substring(separator + 1);
			String attribute = value.substring(0, separator);
			return "xpath=//*[@" + attribute + "=" + XPathUtils.generateConcatForXPath(attributeValue) + " " + extraCondition + "]";
		}
	}
	
	@Override
	public int getElementCountInt(String zone, String element, java.awt.Rectangle window) {
	    return getElementCountInt(zone, element, window, 1);
	}

	public int getElementCountInt(String zone, String element, java.awt.Rectangle window, int flag) {
		// Bit 0 is always forced on, whatever flag the caller passes in.
		flag |= 1;
		RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);		
		getSt().setScreen(getScreen(false));
		DeviceDriver uiHandler = getUiHandler();
		if (recognitionMethod == RecognitionMethod.COMPOSE){
		    // COMPOSE elements cannot be counted; -1 signals this to callers such as
		    // getElementCountIn, which then leaves the status unset.
		    return -1;
		} else if (recognitionMethod == RecognitionMethod.OCR) {
			boolean activeWindowExist = winActiveWait(getSt());
			if (activeWindowExist) {
				if (LicenseManager3.getCurrentLicense().isOcrLicensed()) {
					return OcrHelper.getInstance().findText(element,
							getScreenInFullQuality(false).getImage(),
							window, ocrIgnoreKeySensitive, ocrZoom,
							ocrProcessAll, (textColor != null), ocrTrainingPath, textColor,
							sensitivity, language, false, null, ignoreOcrRecommendation).length;
				}
			}
			// Reached when no active window exists or the OCR license is disabled; both cases
			// surface as the same internal OCR error.
			throw new InternalException(null, "Failed to operate OCR", InternalException.INTERNAL_ERROR);
		} else if (recognitionMethod == RecognitionMethod.NATIVE) {	
			winActiveWait(getSt());
			int count = 0;
			String locator = fixElementName(uiHandler, PlatformType.NATIVE, element);
        	if (locator != null && locator.toLowerCase().startsWith("xpath=")) {
    			if(locator.toLowerCase().startsWith("xpath=")) {
    				locator = locator.substring("xpath=".length());
    			}
    			DumpNode dumpTree = uiHandler.getDump();
    			if(dumpTree != null) {
    				count = ElementFinder.getInstance().findArray(locator, dumpTree, false, true).length;
    			}
    		} else {
    			// A short 2000 ms wait gives the element time to appear before findElements takes
    			// its snapshot; its result is not used.
    			waitForElementInt("NATIVE", locator, 0, 2000, getWindow(), RecognitionMethod.NATIVE, flag, null, textColor, null);
    			List list = uiHandler.findElements(null, locator);
    			if(list != null) {
    				count = getElementsIn(list).size();		
    			}
    		}
        	return count;
		} else if (recognitionMethod == RecognitionMethod.COMPLEX) {
			ComplexObject co;
			DeviceType devType = uiHandler.getDeviceType();
			co = zoneController.findVisibleElement(zone, element);
			if (co != null && co.supportsDevice(devType) && co.getNativeValue(devType) != null) {
				try {
					// This wait only gives the native element time to appear before
					// identification; a failure or timeout here is swallowed so the image-based
					// identify below still runs.
					waitForElementInt("NATIVE", co.getNativeValue(devType),0, 2000, getWindow(), RecognitionMethod.NATIVE, flag, null, textColor, null);
				} catch (Throwable ignore) {}
			}
			ImageSearchState state = new ImageIdentifier().identify(zoneController, uiHandler, zone, element, getScreen(false).getImage(), window, 
					0, true, 6000L,false, true,language, false, null, project, defaultWebView, this);			
			// Several OCR counters are folded into one count by taking the largest; a value of -1
			// from all of them means nothing was found, so it is reported as 0.
			int count = Math.max(Math.max(Math.max(state.ocrFirst, state.ocrLast), state.ocrCount),state.ocrPriority);
			// Every counter at -1 means no match; a count is never returned negative from this
			// branch.
			if(count ==-1)
				count=0;
			return count; 
		} else if (recognitionMethod == RecognitionMethod.WEB) {
			String attribute = "text";
			int count = 0;
			String locator = fixElementName(uiHandler, PlatformType.WEB, element);
			// XPath web locators are evaluated against a fresh web dump whose nodes are first
			// marked for on-screen position and top-most state, so XPath predicates on those marks
			// can work.
			if (locator != null && locator.toLowerCase().startsWith("xpath=")) {
				String xpath = locator.substring("xpath=".length());
				WebDumpLoader webTree = HybridWebElement.createWebDump((Device)uiHandler, defaultWebView);
				DumpTreeNode dElem = new DumpTreeNode(null, null);
				DumpWebElement hwe = new DumpWebElement(dElem, webTree, null);
				
				Rectangle screenRect = ((Device)uiHandler).getScreenBounds();				
				UIElementDumpNode.markOnScreen(hwe, screenRect);
				UIElementDumpNode.markTop(hwe);
				
				DumpNode[] list = ElementFinder.getInstance().findArray(xpath, hwe, false, true);
				count = list.length;
			} else {
				String value = locator;
				// A non-XPath web locator such as "id=ok" is split at the first '=' into attribute
				// and value; a locator without '=' is matched against the text attribute.
				int index = locator.indexOf('=');
				if (index >= 0) {
					attribute = locator.substring(0, index);
					value = locator.substring(index + 1);
				}
				count = uiHandler.countMatches(defaultWebView, 0, attribute, value);
			}
			return count;
		} else {
			boolean appExist = winActiveWait(getSt());
			if (appExist) {
				return zoneController.countNamedElements(getScreen(false).getImage(), element, zone, getWindow());
		      } else {
		        throw new InternalException(null, "Failed to init device", InternalException.DEVICE_INTERACTION);
		      }
		}
	}	

	
	/**
	 * return number of time a element appears in comparison to an anchor
	 * @param anchorZone
	 * 			anchor zone
	 * @param anchorElement
	 * 			anchor element
	 * @param anchorIndex
	 *            index of anchor if several matches
	 * @param direction
	 *            direction relative to the anchor
	 * @param zone
	 *           zone of element
	 * @param elementName
	 *           element name to search
	 * @param minDist
	 *            minimal distance
	 * @param maxDist
	 *            maximum distance
	 * @return return number of time a element appears in comparison to an anchor
	 */	
	public Map<String, ?> getElementCountIn(String anchorZone ,String anchorElement, int anchorIndex, String direction, String zone, String elementName, int minDist, int maxDist) {
		anchorElement = modifyElementNameIfNeeded(anchorElement);
	
		setCommandLogLine(getSt(), "Count the number of times '" + elementName + " : " + zone + "' is found " + direction.toLowerCase() + " relative to '" + anchorElement + " : " + anchorZone +"'");
		int count = getElementCountForInCmd(anchorZone, anchorElement, direction, zone, elementName, minDist, maxDist, anchorIndex);
		
		// The status is set to true only for a non-negative count; for -1 it keeps whatever value
		// it already had.
		if(count  > -1) {
			getSt().setStatus(true);
		}
    	Map<String, Object> response = buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN);
        response.put("count", new Integer(count));
        response.put("text", "Count: " + count);
        return response;		
	}
	
	
	/**
	 * Perform TouchDown on element in specified zone
	 */
	public Map<String, ?> touchDown(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), "Hold Touch on element '" + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
		 try {
			 checkStop();
	         RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
	         // The timeout argument is passed in the index position, and the click timeout is
	         // fixed at 10000 ms.
	         getSt().setFoundRegion(waitForElementInt(zone, element, timeout, 10000, getWindow(), recognitionMethod, 0, null, textColor, null));
	         if (getSt().getFoundRegion() != null) {
	        	 // The region's corner point is tapped, as in the other element-based touch
	        	 // commands.
	        	 Point center = getSt().getFoundRegion().getCorner();
	        	 getUiHandler().tap(center.x, center.y);
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         } else {
	        	 getSt().setElementFound(false);
	        	 getSt().setStatus(false);
	        	 
	         }
	         return buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN | CHANGE_SCREEN_OPERATION); 
	     } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to touch down on element.", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
	     } 
	}

	/**
	 * Perform TouchMove on element in specified zone
	 */
	public Map<String, ?> touchMove(String zone, String element, int timeout) {
		element = modifyElementNameIfNeeded(element);
		
		setCommandLogLine(getSt(), "TouchMove to element '" + element + "'" + ((zone != null) ? (" in zone " + zone): ""));
		 try {
			 checkStop();
	         RecognitionMethod recognitionMethod = checkZoneAndElement(zone, element);
	         getSt().setFoundRegion(waitForElementInt(zone, element, timeout, 10000, getWindow(), recognitionMethod, 0, null, textColor, null));
	         if (getSt().getFoundRegion() != null) {
	        	 Point center = getSt().getFoundRegion().getCorner();
	        	 // A move requires an active touch from touchDown; otherwise it is rejected as
	        	 // user input error rather than starting a new touch.
	        	 if(getUiHandler().isTouchActive()) {
	        		 getUiHandler().moveTo(center.x, center.y);
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
	        	 }	        	
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         } else {
	        	 getSt().setElementFound(false);
	        	 getSt().setStatus(false);
	        	 
	         }
	         return buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN | CHANGE_SCREEN_OPERATION); 
		 } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to TouchMove to element.", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
		 } 
	}
	
	/**
	 * Perform Touch up from last element connected to TouchDown
	 */
	public Map<String, ?> touchUp() {
		setCommandLogLine(getSt(), "Touch Up from last coordinate touched down.");
		 try {
	         if(getUiHandler().isTouchActive()) {
	        		 getUiHandler().touchUp();
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchUp", InternalException.USER_INPUT_ERROR);
	        	 }	        	
	        	 getSt().setElementFound(true);
	        	 getSt().setStatus(true);
	         return buildResponse(INIT_OCR_PARAMS | GET_MISSING_SCREEN | CHANGE_SCREEN_OPERATION); 
		 } catch (Throwable ex) {
	            return buildExceptionResponse(ex, "Failed to Touch Up from last coordinate touched down.", INIT_OCR_PARAMS | GET_MISSING_SCREEN);
		 }	
	}
	/**
	 * Start a touch down on the app at X,Y coordinates, relative to the upper-left corner of the application window, in pixels.
	 * @param x coordinate from left
	 * @param y coordinate from top
	 */
	public Map<String, ?> touchDownCoordinate(int x, int y) {
		setCommandLogLine(getSt(), "Hold Touch down at X,Y coordinates related to the device screen");
        try {
			boolean appExist = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (appExist) {
				// The click point is offset by the application origin appX and appY, which are -1
				// unless they have been set. It must fall inside the device screen size.
				Point clickPoint = new Point(this.appX + x, this.appY + y);
				Rectangle r = new Rectangle(getUiHandler().getScreenSize());
				if (!r.contains(clickPoint))
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",InternalException.USER_INPUT_ERROR);
				// A 9x9 region centred on the point is recorded as the found region; the position
				// is the point minus 4 on each axis.
				ImageRegionBuilder builder = ImageRegion.newBuilder().withScreen(getScreen(true)).withCenter(clickPoint).cornerAtCenter().withHeight(9).withWidth(9).
						withPosition(new Point(this.appX + x - 4, this.appY + y - 4));
				getSt().setFoundRegion(builder.build());
				// The tap uses the raw x and y, while the bounds check and the region use the
				// offset point.
				getUiHandler().tap(x, y);
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		}catch (Throwable e) {
			 return buildExceptionResponse(e, "Failed to touch down at x: " + x + ", y: " + y);
		}
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

	
	/**
	 * Move the last touched down point to specified x,y coordinates
	 * @param x destination coordinate from left
	 * @param y destination coordinate from top
	 */
	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		setCommandLogLine(getSt(), "Move from last Touched down element/coordinate to specified coordinate location");
        try {
			boolean appExist = winActiveWait(getSt());
			getSt().setScreen(getScreen(true));
			if (appExist) {
				Point clickPoint = new Point(this.appX + x, this.appY + y);
				Rectangle r = new Rectangle(getUiHandler().getScreenSize());
				if (!r.contains(clickPoint))
					throw new InternalException(null, "The screen dimension doesn't contain the X, Y point",InternalException.USER_INPUT_ERROR);
				ImageRegionBuilder builder = ImageRegion.newBuilder().withScreen(getScreen(true)).withCenter(clickPoint).cornerAtCenter().withHeight(9).withWidth(9).
						withPosition(new Point(this.appX + x - 4, this.appY + y - 4));
				getSt().setFoundRegion(builder.build());
				if(getUiHandler().isTouchActive()) {
	        		 // Unlike touchDownCoordinate, the move goes to the offset point.
	        		 getUiHandler().moveTo(clickPoint.x, clickPoint.y);
	        	 } else {
	        		 throw new InternalException(null, "TouchDown should be performed before touchMove", InternalException.USER_INPUT_ERROR);
	        	 }
				getSt().setStatus(true);
			} else {
				throw new InternalException(null, "Failed to winActiveWait", InternalException.UNKNOWN);
			}
		}catch (Throwable e) {
			 return buildExceptionResponse(e, "Failed to touch move to x: " + x + ", y: " + y);
		}
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}
    
	/*
	 * Starts building a new gesture under the given name.
	 * If another gesture was already started and was not finished via performMultiGesture() then an error is returned.
	 */
    public Map<String, ?> startMultiGesture(String gestureName) {
    	checkStop();
    	
    	// Only one gesture can be built at a time; a second start before perform is rejected, and
    	// the pending gesture is kept.
    	if (null != multiGesture) {
    		getSt().setStatus(false);
    		String parallelStartMultiGestureMsg = "A previous multi gesture has not been performed yet.\n" +
    					"Please finish previous multi gesture before starting a new one.";
    		log.error("Gesture can't be started, since a previous gesture hasn't been performed yet.");
    		return buildExceptionResponse(new InternalException(null, parallelStartMultiGestureMsg, InternalException.USER_INPUT_ERROR),
    				parallelStartMultiGestureMsg);
    	}

    	// A null or empty name gets a default, so later log lines always show a name.
    	gestureName = (null == gestureName || gestureName.isEmpty()) ? "Unnamed gesture" : gestureName;
    	
    	multiGesture = new MultiGesture(gestureName);
    	setCommandLogLine(getSt(), "Start gesture steps - " + gestureName);
    	getSt().setStatus(true);
    	return this.buildResponse(0);
    }

	/*
	 * Performs the gesture that was started with startMultiGesture().
	 * Returns an error if no gesture was started or if non-gesture commands ran in between.
	 */
	public Map<String, ?> performMultiGesture() {
    	checkStop();
    	String msg = null;
    	if (null == multiGesture) {
    		getSt().setStatus(false);
    		msg = "Gesture can't be performed, since it was not started!";
    		setCommandLogLine(getSt(), msg);
    		getSt().setErrorMessage(msg);
    		log.error(msg);
    		return buildExceptionResponse(new GestureNotStartedException(),
    				"Gesture should be started before it's performed.");
    	} else
    		if (nonGestureCommandExecutedDuringGestureBuilding) {
    			// some non-gesture command was executed in between the gesture's commands
    			nonGestureCommandExecutedDuringGestureBuilding = false;
    			
    			getSt().setStatus(false);
    			msg = "Gesture not performed - non-gesture commands are not allowed between start- and perform- gesture commands.";
    			setCommandLogLine(getSt(), "Gesture not performed");
    			getSt().setErrorMessage(msg);
        		return buildExceptionResponse(new InternalException(null, msg, InternalException.USER_INPUT_ERROR),
        				msg);
    		}
	    
		log.debug("Perform Gesture command - will get position of any element that was not given with coordinates.");
		try {
			// resolve the position of every step given by element, zone and timeout instead of fixed coordinates
			List allGestureSteps = multiGesture.resolve(
					(zone, elementName, timeout) -> getElementCenterFromLastDump(zone, elementName, timeout));
					
			// keep the name for logging
			String gestureName = multiGesture.getName();
			
			// and clear for next commands (command finished)
			multiGesture = null;
			
			this.getUiHandler().applyGestures(allGestureSteps);
			
			setCommandLogLine(getSt(), "Perform gesture: " + gestureName);
			
			getSt().setStatus(true);
		} catch (Throwable e) {
			String errorMsg = "Error encountered while building gesture" + 
					((null != e.getMessage()) ? (" : " + e.getMessage()) : "");
			log.error(errorMsg, e);
			setCommandLogLine(getSt(), "Failed to perform gesture. " + errorMsg);
			getSt().setErrorMessage(errorMsg);
			getSt().setException(e);

			getSt().setStatus(false);
			return buildExceptionResponse(e, errorMsg);
		}
		
		return this.buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}
	
	private Point getElementCenterFromLastDump(String elementZone, String elementName, int elementTimeout) {
		// Flag 8 and a fixed 1000 ms click timeout are used for element lookup during gesture
		// resolution.
		ImageRegion elementRegionPoint = waitForElementInt(elementZone, elementName, elementTimeout, 
				1000, //clicktimeout,
				getWindow(), checkZoneAndElement(elementZone, elementName), 8, null, textColor, null);
		
		if (null == elementRegionPoint) {
			String errorMsg = "Unable to find element " + elementName + " from zone " + elementZone;
			log.error(errorMsg);
				
			// An element that is not found aborts the whole gesture resolution; the exception
			// reaches performMultiGesture's catch block.
			throw new ElementNotFoundException(errorMsg);
		}
		
		return elementRegionPoint.getCorner();
	}


	// Multi-touch gesture events
	public Map<String, ?> multiTouchDown(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.events.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_DOWN)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		// Only coordinate events are bounds checked; the status is not set to false on this path.
		if(!isPointOnScreenDimension(x ,y)) {
			log.error("The screen dimension doesn't contain the X, Y point");
			return buildExceptionResponse(null,
					"The screen dimension doesn't contain the X, Y point");
		}
		setCommandLogLine(getSt(), "Add touch down with finger " + finger + ", on x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(
				new com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_DOWN)));

		return buildResponse(0);
	}

	public Map<String, ?> multiTouchMove(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.events.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_MOVE)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch move with finger " + finger + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(() -> multiGesture.addEvent(
				new com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_MOVE)));
		return buildResponse(0);
	}

	public Map<String, ?> multiTouchUp(int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add touch up with finger " + finger);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateIndependentEvent(finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.TOUCH_UP)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClick(String zone, String element, int index, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add click with finger " + finger + ", on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.events.ZoneEvent(zone, element, index, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClickOffset(String zone, String element, int index, int offsetX, int offsetY, int finger)  {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(),
				"Add click with finger " + finger + "in offset x: " + offsetX + ", y: " + offsetY + " , on element " + element + ", in zone " + zone);
		executeAndSetStatus(
				() -> multiGesture.addEvent(
						new com.torlelin.image.agent.commands.multitouch.generic.events.ZoneOffsetEvent(zone, element, index, offsetX, offsetY, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	public Map<String, ?> multiClickCoordinate(int x, int y, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}

		if(!isPointOnScreenDimension(x ,y)) {
			log.error("The screen dimension doesn't contain the X, Y point");
			return buildExceptionResponse(null,
					"The screen dimension doesn't contain the X, Y point");
		}
		setCommandLogLine(getSt(), "Add click with finger " + finger + ", to x: " + x + ", y:" + y);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.events.CoordinateEvent(x, y, finger, com.torlelin.image.agent.commands.multitouch.generic.EventType.CLICK)));
		return buildResponse(0);
	}

	/**
	 * Point must lie inside a rectangle at the origin with the current screen size; points on the
	 * right or bottom edge are rejected.
	 */
	private boolean isPointOnScreenDimension (int x, int y) {
		Point point = new Point (x,y);
		return new Rectangle(getUiHandler().getScreenSize()).contains(point);
	}

	public Map<String, ?> multiSwipe(String direction, int offset, int time, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		try {
			// Inside is parsed but rejected because a swipe needs a direction across the screen;
			// an unparsable value lands in the catch below.
			Direction swipeDir = Direction.parse(direction);
			if (Direction.Inside.equals(swipeDir)) {
				String errorMsg = "Unsupported direction for swupe - " + direction;
				log.error(errorMsg);
				getSt().setStatus(false);
				return buildExceptionResponse(new InternalException(null, errorMsg, InternalException.USER_INPUT_ERROR), errorMsg);
			}
		} catch (Exception e) {
			String errorMsg = "Unsupported direction for swipe. Should be one of: Up, Down, Left, Right.";
			log.error(errorMsg);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMsg);
			return buildExceptionResponse(e, errorMsg);
		}
		// Zero offset and zero time are allowed; only negative values are refused.
		if (offset < 0 || time < 0) {
			String errorMsg = "Offset and swipe time must no be negative.";
			log.error(errorMsg);
			getSt().setStatus(false);
			getSt().setErrorMessage(errorMsg);
			return buildExceptionResponse(new IllegalArgumentException(errorMsg), errorMsg);
		}
		String logMsg = "Add swipe with finger " + finger + " from offset " + offset + ", in direction: " + direction + ", for " + time + "ms.";
		log.debug(logMsg);
		setCommandLogLine(getSt(), logMsg);
		// Throws instead of returning an error response when no line can be built for the
		// direction and offset.
		FiniteLine fl = getLineAcrossScreenByDirection(direction, getWindow(), offset)
				.orElseThrow(() -> new InternalException(null, "Failed to prepare swipe operation.", InternalException.UNKNOWN));
		multiGesture.addSwipe(time, finger, fl);
		getSt().setStatus(true);
		return buildResponse(0);
	}

	public Map<String, ?> multiWait(int time, int finger) {
		checkStop();
		if (null == multiGesture) {
			log.error("Gesture must be started before adding events");
			getSt().setStatus(false);
			return buildExceptionResponse(new GestureNotStartedException(),
					"Gesture must be started before adding events");
		}
		setCommandLogLine(getSt(), "Add wait of " + time + "ms for finger " + finger);
		executeAndSetStatus(
				() -> multiGesture.addEvent(new com.torlelin.image.agent.commands.multitouch.generic.events.WaitEvent(finger, time)));
		return buildResponse(0);
	}


	/**
	 * Counts the elements matching the query that lie at the given position relative
	 * to the position element. Returns 0 when anything fails.
	 */
	private int getElementCountForInCmd(String positionZone, String positionElement,
			String positionType, String queryZone, String queryElement,
			int relX, int relY, int index) {
		int result = 0;
		boolean backupwebAutoScroll = this.webAutoScroll;
		try {
			checkStop();
			RecognitionMethod positionMethod = checkZoneAndElement(positionZone, positionElement);
			// Auto scroll is turned off while locating the position element so the screen does not
			// move before its position is computed; it is restored right after, and again in the
			// catch block if the lookup throws.
			this.webAutoScroll = false;
			getSt().setFoundElement(waitForElementInt(positionZone, positionElement,
					index, 10, getWindow(), positionMethod, 0, null, textColor, null));
			this.webAutoScroll = backupwebAutoScroll;
			if (getSt().getFoundElement() == null) {
				throw new Exception("Element was not found");
			}
			// Sets the search area relative to the found position element; every query branch
			// below filters against that area.
			calcPosition(positionType, relX, relY, 0, 0, false);

			RecognitionMethod queryMethod = checkZoneAndElement(queryZone, queryElement);
			DeviceDriver uiHandler = getUiHandler();
			// Composed elements are not counted; the count stays 0.
			if (queryMethod == RecognitionMethod.COMPOSE) {
				return result;
			}
			if (queryMethod == RecognitionMethod.OCR){

				// make sure the device is in the appropriate state (its screen does not change)
				boolean isScreenStable = winActiveWait(getSt());
				getSt().setScreen(getScreen(false));

				if (isScreenStable
						&& LicenseManager3.getCurrentLicense().isOcrLicensed()) {
					result = OcrHelper.getInstance().findText(queryElement,
							getScreenInFullQuality(false).getImage(),
							getWindow(), ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, textColor != null,
							ocrTrainingPath, textColor, sensitivity, language, false,
							null, ignoreOcrRecommendation).length;
				} else {
					throw new Exception("Failed to operate OCR");
				}
				
			} else {
				if (queryMethod == RecognitionMethod.NATIVE) {
					if ((queryElement != null)
							&& (queryElement.startsWith("/") || queryElement
							.toLowerCase().startsWith("xpath="))) {
						// The "xpath=" prefix is six characters; removing it leaves a plain XPath
						// for the finder, for example "xpath=//a" becomes "//a".
						if (queryElement.toLowerCase().startsWith("xpath=")) {
							queryElement = queryElement.substring(6);
						}
						DumpNode rawDump = uiHandler.getDump();
						DumpNode[] elem = ElementFinder.getInstance().findArray(queryElement,
								rawDump, false, true);
						result = getElementsIn(elem).size();
					} else {
						List<WebElement> elems = uiHandler.findElements(null,
								queryElement);
						List<WebElement> validElems = new ArrayList<WebElement>();
						// Validate positioned elements
						if (elems != null) {
							for (WebElement elem : elems) {
								Rectangle elemDim = new Rectangle(elem
										.getLocation().getX(), elem
										.getLocation().getY(), elem
										.getSize().getWidth(), elem
										.getSize().getHeight());
								if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
										elemDim, false)) {
									validElems.add(elem);
								}
							}
						}
						result = validElems.size();
					}
				} else {
					if (queryMethod == RecognitionMethod.WEB) {
						String hybridType = "text";
						String hybridValue = queryElement;
						if ((queryElement != null)
								&& (queryElement.startsWith("/") || queryElement
								.toLowerCase().startsWith("xpath="))) {
							if (queryElement.toLowerCase().startsWith("xpath=")) {
								queryElement = queryElement.substring(6);
							}
							WebDumpLoader dump = com.torlelin.device.HybridWebElement
									.createWebDump((Device) uiHandler,
											defaultWebView);
							// Create dump tree
							DumpTreeNode root = new DumpTreeNode(null, null);
							DumpWebElement top = new DumpWebElement(root, dump, null);
							UIElementDumpNode.markOnScreen(top, ((Device) uiHandler).getScreenBounds());
							UIElementDumpNode.markTop(top);
							DumpNode[] elem = ElementFinder.getInstance().findArray(queryElement,
									top, false, true);
							result = getElementsIn(elem).size();
						} else {
							// A query of the form "type=value" is split at the first '=', for
							// example "id=login" gives type "id" and value "login"; without '='
							// the whole query is matched as text.
							int separator = queryElement.indexOf('=');
							if (separator >= 0) {
								hybridType = queryElement.substring(0, separator);
								hybridValue = queryElement.substring(separator + 1);
							}
							HybridWebElement.createWebDump((Device) uiHandler, defaultWebView);
							Rectangle relative = new Rectangle(
									getSt().getFoundElement().getPosition().x, 
									getSt().getFoundElement().getPosition().y, 
									getSt().getFoundElement().getWidth(), 
									getSt().getFoundElement().getHeight());
							result = uiHandler.countMatchesInArea(defaultWebView, 0,
									hybridType, hybridValue, relative);
						}
					} else if (queryMethod == RecognitionMethod.COMPLEX) {
						DeviceType type = uiHandler.getDeviceType();
						ComplexObject complex = zoneController.findVisibleElement(queryZone, queryElement);
						if (complex != null && complex.supports(type)
								&& complex.getElementName(type) != null) {
							// Waiting for the native element first gives the screen a chance to
							// show it before identification; any failure here is ignored on
							// purpose so identification still runs.
							try {
								waitForElementInt("NATIVE", complex.getElementName(type),
										0, 2000, getWindow(), RecognitionMethod.NATIVE, 1,
										null, textColor, null);
							} catch (Throwable t) {
							}
						}
						ImageSearchState state = new ImageIdentifier().identify(
								zoneController, uiHandler, queryZone, queryElement,
								getScreen(false).getImage(), getSt()
										.getSearchArea(), 0, true, 0L, false, true,
								language, false, null, project, defaultWebView, this);
						// The largest of the three OCR counters is taken, and -1 (nothing found)
						// is reported as 0 so the method never returns a negative count.
						result = Math.max(Math.max(state.ocrFirst,
								state.ocrLast), state.ocrCount);
						if (result == -1) {
							result = 0;
						}
					} else {
						// Image processing
						boolean isScreenStable = winActiveWait(getSt());
						getSt().setScreen(getScreen(false));
						if (isScreenStable) {
							result = zoneController.countNamedElements(getScreen(false)
									.getImage(), queryElement, queryZone,
									getSt().getSearchArea());
						} else {
							throw new Exception("Failed to init device");
						}
					}
				}
			}
		} catch (Exception e) {
			this.webAutoScroll = backupwebAutoScroll;
		}
		return result;
	}

	/**
	 * Returns the elements of the given dump that lie within the current search area.
	 * @param dump - The dump nodes to filter.
	 * @return list of elements within the search area.
	 */
	private List<DumpNode> getElementsIn(DumpNode[] dump){
		List<DumpNode> visibleElements = new ArrayList<>();
		if(dump != null) {
			for (DumpNode elem : dump){
				Rectangle elemDim = new Rectangle(elem.getScreenBounds().x,
						elem.getScreenBounds().y,
						elem.getScreenBounds().width,
						elem.getScreenBounds().height);
				if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
						elemDim, false)) {
					visibleElements.add(elem);
				}
			}
		}
		return visibleElements;
	}

	/**
	 * Returns the web elements that lie within the current search area; the window
	 * is used as search area when none is set.
	 * @param dump - The web elements to filter.
	 * @return list of elements within the search area.
	 */
	private List<WebElement> getElementsIn(List<WebElement> dump){
		List<WebElement> visibleElements = new LinkedList<>();
		if(dump != null){
			for (WebElement elem : dump){
				Rectangle elemDim = new Rectangle(elem
						.getLocation().x, elem
						.getLocation().y, elem
						.getSize().getWidth(), elem
						.getSize().getHeight());
				boolean includeHidden = false;
				// When no search area is set, the window becomes the search area and stays set on
				// the shared state after this call.
				if (getSt().getSearchArea() == null) {
					getSt().setSearchArea(getWindow());
				}
				if (ElementFinder.getInstance().isVisibleIn(getSt().getSearchArea(),
						elemDim, includeHidden)) {
					visibleElements.add(elem);
				}
			}
		}
		return visibleElements;
	}

	private Map<String, ?> clickInt(String zone, String element, int index,
			int count, int offsetX, int offsetY, boolean doubleText, int holdMillis) {

		final String strOffsetX = offsetX != 0 ? ", x: " + offsetX : "";
		final String strOffsetY = offsetY != 0 ? ", y: " + offsetY : "";
		// Only a hold of exactly 2000 ms is logged as a long click; other hold values are still
		// passed on but logged as a plain click.
		final boolean longClick = 2000 == holdMillis;

		element = modifyElementNameIfNeeded(element);

		setCommandLogLine(getSt(), (longClick ? "Long click '" : "Click '" ) + element + "'" + (zone != null ? " in zone " + zone : "")
				+ ", index: " + index + ", click count: " + count + strOffsetX + strOffsetY); 
		try {
			RecognitionMethod method = checkZoneAndElement(zone, element);
			// make sure the device is in the appropriate state (its screen does not change)
			boolean isScreenStable = winActiveWait(getSt());
			if (isScreenStable) {
				// ensure zone is not null or empty
				zone = checkEmptyZoneName(zone);
				getSt().setStatus(true);
				boolean useNativeClickOffline = false;
				boolean useRclick = false;
				// The "nclick:" and "rclick:" prefixes are seven characters and are removed before
				// the search; they take precedence over the hybrid click setting.
				if (element != null && element.toLowerCase().startsWith("nclick:")) {
					useNativeClickOffline = true;
					element = element.substring(7);
					log.debug("Will use nclick");
				} else if (element != null && element.toLowerCase().startsWith("rclick:")) {
					useRclick = true;
					element = element.substring(7);
					log.debug("Will use rclick");
				} else if (hybridClick) {
					useNativeClickOffline = true;
					log.debug("Will use hybrid click");
				}
				DeviceDriver uiHandler = getUiHandler();
				// On the Windows Phone device driver, a hold longer than one second on native or
				// complex elements is performed as an rclick.
				if (holdMillis > 1000 && (method == RecognitionMethod.NATIVE || method == RecognitionMethod.COMPLEX)) {
					if (uiHandler instanceof com.torlelin.image.agent.wp.WPDeviceImpl) {
						useRclick = true;
					}
				}
				// Native clicks on web elements pass 2 instead of 0 to the element wait.
				boolean nativeClickWait = useNativeClickOffline
						&& method.equals(RecognitionMethod.WEB);
				/*
				 * Looking for element
				 */
				getSt().setFoundElement(waitForElementInt(
						zone, element, index, clickTimeout, getWindow(), method, nativeClickWait ? 2 : 0, null, textColor, null));
				// When the element is missing, a missing web inspector is rethrown so it reaches
				// the caller; otherwise the zone area is stored as the found element and the
				// status is set to false without clicking.
				if (getSt().getFoundElement() == null) {
					if(getSt().getException() != null && getSt().getException() instanceof NoWebInspectorDetected){
						throw getSt().getException();
					}
					getSt().setFoundElement(zoneController.findInScreen(zone, getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(element, zone);
				} else {
					if (hybridClick) {
						if (getSt().getFoundElement().getElement() != null) {
							getSt()
							.getFoundElement().getElement().click();
						} else {
							OperationResult operationResult = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.WEB_CLICK);
							getSt().setStatus(!operationResult.isError());
						}
						// The hybrid path returns early with the same flags as a normal click,
						// skipping the native and internal click paths below.
						return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
					}
					// A connected driver always clicks web elements natively.
					if (method == RecognitionMethod.WEB) {
						if (uiHandler.isConnected()) {
							useNativeClickOffline = true;
						}
					}
					// The internal click is used when the driver is not ready and no native click
					// is requested, or always for rclick.
					if ((!uiHandler.isReady() && !useNativeClickOffline)
							|| useRclick) {
						internalClick(false, useRclick, offsetX, offsetY, doubleText, count,
								holdMillis);
					} else {
						// When the device controller reports its helper as not installed, the
						// click goes as a native coordinate click at the element's click point;
						// the offset is not applied on this path.
						if ((uiHandler instanceof DeviceController)
								&& !((DeviceController) uiHandler)
								.isChrome()) {
							Point pt = getSt()
									.getFoundElement().getCorner();
							((DeviceController) uiHandler).findElementInArea("class", "android.view.View", 0, 1000L, null,
									false, null);
							((DeviceController) uiHandler).invoke(
									"clicknative:" + pt.x + "," + pt.y, null);
						} else if (getSt().getFoundElement()
								.getElement() != null) {
							// The click offset is handed to the element as a special attribute
							// string, "set.click.offset:x,y", for example "set.click.offset:5,-3".
							if (offsetX != 0 || offsetY != 0) {
								if (uiHandler.getDeviceType() != DeviceType.WP8) {
									getSt().getFoundElement()
									.getElement().getAttribute(
											"set.click.offset:"
													+ offsetX
													+ ","
													+ offsetY);
								} else { // WP8 workaround for click offset
									// On WP8 the element under the offset point is looked up in
									// the dump and clicked instead; if none is found, the offset
									// attribute is used as on other devices.
									WPDeviceImpl wp = (WPDeviceImpl) uiHandler;
									DumpNode dump = wp.getDump();
									HybridWebElement actualElement = new CoordinateElementLocator(
											(WPDeviceImpl) uiHandler,
											new Point(
													getSt()
													.getFoundElement()
													.getCorner().x
													+ offsetX,
													getSt()
													.getFoundElement()
													.getCorner().y
													+ offsetY), false)
											.toHybridElement(wp
													.getElementsFromDump(dump));
									if (actualElement != null) {
										getSt().getFoundElement()
										.setElement(actualElement);
									} else {
										getSt().getFoundElement()
										.getElement()
										.getAttribute(
												"set.click.offset:"
														+ offsetX
														+ ","
														+ offsetY);
									}

								}
							}
							// Records the click point plus offset in the state before the element
							// itself is clicked.
							getSt().clickAt(
									getSt().getFoundElement()
									.getCorner().x
									+ offsetX,
									getSt().getFoundElement()
									.getCorner().y
									+ offsetY, uiHandler);
							getSt().getFoundElement()
							.getElement().click();
						} else if (uiHandler
								.getDeviceType() == DeviceType.WP8
								&& getSt()
								.getSearchElement() != null
								&& !(getSt().getSearchElement() instanceof DumpWebElement)
								&& !"web".equalsIgnoreCase(zone)) {
							// WP8 native search elements that are not web dump elements and not in
							// the "web" zone are clicked through the matching Windows Phone
							// element with the offset attribute.
							WPElement element1 = ((WPDeviceImpl) uiHandler).findWPElement(getSt().getSearchElement(), 0);
							element1.getAttribute(
									"set.click.offset:" + offsetX
											+ "," + offsetY);
							element1.click();
						} else {
							internalClick(false, useRclick, offsetX, offsetY, doubleText, count,
									holdMillis);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a rethrown inspector error, becomes an error response
			// carrying the element name.
			return buildExceptionResponse(t, "Failed to click '" + element + "'", DEFAULT_BUILD_RESPONSE);
		}

		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);

	}

    @Override
    public Map<String, ?> elementSendText(String zoneName, String element, int index, String text) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Send text " + text + " to element " + zoneName + ":" + element + "[" + index + "]");
            String encryptedText = Controller.encryptConvert(text);
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            String zone = checkEmptyZoneName(zoneName);
            String lookupElement = element;
            DeviceDriver uiHandler = getUiHandler();
            boolean hasNativeComplexValue = false;
            boolean isIos = DeviceUtils.isIos(uiHandler);
            // A complex object must carry a native value for the current device type or a web
            // value. The native value wins when both exist.
            if (recognitionMethod == RecognitionMethod.COMPLEX) {
                ComplexObject complexObject = this.zoneController.findVisibleElement(zone, element);
                DeviceType deviceType = uiHandler.getDeviceType();
                if (!complexObject.hasNativeValue(deviceType) && !complexObject.hasWebValue()) {
                    throw new InternalException(null, "No native/web values for element: " + element, InternalException.USER_INPUT_ERROR);
                }
                hasNativeComplexValue = complexObject.hasNativeValue(deviceType);
                if (!hasNativeComplexValue && complexObject.hasWebValue()) {
                    recognitionMethod = RecognitionMethod.WEB;
                    zone = "WEB";
                    // Web fallback rewrites both the element and the lookup key to "key=value" so
                    // later messages and the lookup agree.
                    lookupElement = element = complexObject.getWebKey() + "=" + complexObject.getWebValue();
                } else {
                    // A native value that already contains "=" is taken as a complete locator;
                    // otherwise "key=value" is built, e.g. key "id" and value "login" give
                    // "id=login".
                    if (complexObject.getNativeValue(deviceType).contains("=")) {
                        lookupElement = complexObject.getNativeValue(deviceType);
                    } else {
                        lookupElement = complexObject.getNativeKey(deviceType) + "=" + complexObject.getNativeValue(deviceType);
                    }
                }
            }
            if (isIos) {
                // native XPath elements on iOS may be typed through the keyboard directly
                boolean isXPath = (recognitionMethod == RecognitionMethod.NATIVE || hasNativeComplexValue) && element != null
                        && (element.toLowerCase().startsWith("xpath=") || element.toLowerCase().startsWith("//"));
                if (isXPath && ((ExtendedDeviceController) uiHandler).supportsBundleLaunchOnDevice()) {
                    // A null result means the keyboard path declined, and the regular retry loop
                    // below runs instead.
                    Map<String, ?> res = this.tryElementSendTextWithPaltielX(zone, element, index, encryptedText, lookupElement);
                    if (res != null) {
                        return res;
                    }
                }
            }
            // The element is looked up at most five times. Only an operation that reports an error
            // sleeps 500 ms and loops; a missing element breaks out after the first try.
            for (int i = 0; i < 5; i++) {
                if (recognitionMethod != RecognitionMethod.NATIVE && recognitionMethod != RecognitionMethod.COMPLEX) {
                    if (recognitionMethod == RecognitionMethod.WEB) {
                        boolean href = false;
                        if (element != null && element.toLowerCase().startsWith("nclick:")) {
                            href = true;
                            // "nclick:" is 7 characters, so this keeps the locator after the
                            // prefix. The flag becomes mode 2 in the web lookup below.
                            element = element.substring(7);
                            log.debug("Will use nclick");
                        }
                        getSt().setFoundRegion(this.waitForElementInt("WEB", element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, href ? 2 : 0, null, this.textColor, null));
                        if (getSt().getRegion() != null) {
                            if (getSt().getSearchElement() != null) {
                                OperationResult res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.SEND_TEXT, encryptedText);
                                if (res.isError()) {
                                    ThreadWaits.sleep(500L);
                                    continue;
                                }
                                getSt().setTextEntered(true);
                                getSt().setStatus(true);
                            } else {
                                getSt().getRegion().getElement().sendKeys(encryptedText);
                                getSt().setTextEntered(false);
                                getSt().setStatus(true);
                            }
                        } else {
                            getSt().setStatus(false);
                            getSt().setTextEntered(false);
                            this.buildElementNotIdentifiedErrorMessage(element, zone);
                        }
                        // The code is 1 | 4 = 5, or 7 with the screen-change bit. It is the same 5
                        // used by the plain responses when report images are off.
                        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                    }
                    // Any recognition method other than NATIVE, COMPLEX or WEB is rejected as user
                    // input error.
                    throw new InternalException(null, "The ElementSendText command is supported only for Native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
                getSt().setFoundRegion(this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                if (getSt().getRegion() != null) {
                    boolean isPhonegap = getSt().isWebContext();
                    boolean isAndroid = uiHandler.getDeviceType() == DeviceType.ANDROID;
                    // Copied before the iOS tap replaces the found region with the field editor,
                    // so it can be restored at line 178 and reported as the found element.
                    ImageRegion region = getSt().getRegion().copy();
                    boolean useBackBuffer = false;
                    // Outside web context on iOS, the field is tapped and the appearing
                    // UIFieldEditor is then searched for. If it is not found, the stored copy's
                    // corner is tapped once more. A second miss aborts with an identification
                    // error.
                    if (isIos && !isPhonegap && !lookupElement.startsWith("class=")) {
                        uiHandler.performSwipe(this.getAppTitle(), this.currentWindowId, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                        getSt().setFoundRegion(this.waitForElementInt("NATIVE", "class=UIFieldEditor", 0, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                        if (getSt().getRegion() == null) {
                            log.warn("Failed to find UIFieldEditor will go for second try");
                            uiHandler.performSwipe(this.getAppTitle(), this.currentWindowId, region.getCorner().x, region.getCorner().y, 1, false, this.defaultClickDownTime);
                            getSt().setFoundRegion(this.waitForElementInt("NATIVE", "class=UIFieldEditor", 0, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                            if (getSt().getRegion() == null) {
                                throw new InternalException(null, "UIFieldEditor could not be identified", InternalException.ELEMENT_IDENTIFICATION);
                            }
                        }
                        // Clears the error left by a first UIFieldEditor lookup that missed, so a
                        // successful retry does not report it.
                        getSt().setException(null);
                        getSt().setErrorMessage(null);
                        ThreadWaits.sleep(750L);
                        // Marks that the field was already tapped, so the non-instrumented branch
                        // skips its own tap.
                        useBackBuffer = true;
                    }
                    if (isPhonegap && isIos) {
                        uiHandler.performSwipe(null, -1, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                        // The 100 ms pause before typing applies only below iOS 9.0.
                        if (!((ExtendedDeviceController) uiHandler).isVersionAtLeast(9.0)) {
                            ThreadWaits.sleep(100L);
                        }
                        uiHandler.performGesture(encryptedText, null, -1, false, 0, 0);
                    } else if (getSt().getSearchElement() != null) {
                        OperationResult op = uiHandler.runOperation(getSt().getSearchElement(), ImageOperationType.SEND_TEXT, encryptedText);
                        if (op.isError()) {
                            // On Android the fifth try (i == 4) ends with a failure response that
                            // carries the device's result text. On other platforms the loop runs
                            // out and falls through to the final buildResponse(DEFAULT_BUILD_RESPONSE).
                            if (isAndroid && i == 4) {
                                getSt().setStatus(false);
                                getSt().setErrorMessage("Failed to send text to '" + element + "'. " + op.getResult());
                                return buildResponse(DEFAULT_BUILD_RESPONSE);
                            }
                            ThreadWaits.sleep(500L);
                            continue;
                        }
                    } else if (isIos && ((ExtendedDeviceController) uiHandler).supportsNonInstrumentedDump()) {
                        if (!useBackBuffer) {
                            uiHandler.performSwipe(null, -1, getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, 1, false, this.defaultClickDownTime);
                            ThreadWaits.sleep(250L);
                        }
                        // Unless backspace-before mode or the IOS_ELEMENTSENDTEXT_ACTION_FIRE
                        // property is on, the text is sent as is. Otherwise a space is typed and
                        // erased, then the text plus a trailing space is typed, and that space is
                        // erased after 250 ms.
                        if (!this.elementSendTextWithBackSpaceBefore && !AppConfiguration.getInstance().getBoolean(ProjectProperty.IOS_ELEMENTSENDTEXT_ACTION_FIRE)) {
                            uiHandler.executeAction(encryptedText, this, getSt().getRegion());
                        } else {
                            uiHandler.executeAction(" ", this, getSt().getRegion());
                            uiHandler.performGesture("{bksp}", null, -1, false, 0, 0);
                            uiHandler.executeAction(encryptedText + " ", this, getSt().getRegion());
                            ThreadWaits.sleep(250L);
                            uiHandler.performGesture("{bksp}", null, -1, false, 0, 0);
                        }
                    } else {
                        uiHandler.executeAction(encryptedText, this, getSt().getRegion());
                    }
                    // Puts back the element's own region in place of the UIFieldEditor region
                    // found during the tap.
                    getSt().setFoundRegion(region);
                    getSt().setStatus(true);
                    getSt().setTextEntered(true);
                    return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                }
                getSt().setStatus(false);
                getSt().setTextEntered(false);
                this.buildElementNotIdentifiedErrorMessage(element, zone);
                // A missing element is not retried; the loop ends and line 191 returns the
                // failure.
                break;
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to send text to '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    // Types through the device keyboard, first deleting any text already in the field;
    // returns null when the caller should fall back to the regular flow.
    private Map<String, ?> tryElementSendTextWithPaltielX(String zone, String element, int index, String encryptedText, String lookupElement) {
        // ln carries the length of text already in the field, so the final typing deletes that
        // many characters first.
        DeviceDriver uiHandler = getUiHandler();
        int ln = 0;
        boolean click = true;
        boolean fromKeyboard = false;
        boolean useBackBuffer = false;
        ImageRegion region = this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null);
        getSt().setFoundRegion(region);
        // When isLandscape reports true, an element whose rectangle intersects the keyboard region
        // is treated as typed from the keyboard.
        if (((AbstractDevice) uiHandler).isLandscape()) {
            ImageRegion keyButton;
            keyButton = ((BaseIosDevice) uiHandler).findKeyboardRegion(this.lastNativeDump);
            if (region != null && keyButton != null && region.asRectangle().intersects(keyButton.asRectangle())) {
                fromKeyboard = true;
            }
        }
        // Clearing runs outside web context, or whenever the text to send is empty. A null region
        // in that case ends with a not-identified failure instead of falling back.
        if (!getSt().isWebContext() || encryptedText != null && encryptedText.isEmpty()) {
            if (region == null) {
                getSt().setStatus(false);
                getSt().setTextEntered(false);
                this.buildElementNotIdentifiedErrorMessage(element, zone);
                return buildResponse(DEFAULT_BUILD_RESPONSE);
            }
            if (getSt().getSearchElement() != null) {
                getSt().setClickPoint(region.getCorner().x, region.getCorner().y, uiHandler);
                String currentText = getSt().getSearchElement().getPropertyValue("text");
                // Text of more than three whitespace-separated words returns null so the regular
                // flow handles it. Shorter text is erased with ws - 1 passed along, e.g. "a b c"
                // gives ws = 3 and passes 2.
                useBackBuffer = currentText != null;
                if (useBackBuffer) {
                    ln = currentText.length();
                    int ws = currentText.split("\\s+").length;
                    if (ws > 3) {
                        return null;
                    }
                    ((IosDevice) uiHandler).replaceTextAt(ln, "", this.defaultClickDownTime, getSt().getCommandPoint(), ws - 1, fromKeyboard);
                }
            }
            // Runs only when the element had no text value and a keyboard dump is known. The
            // parent's text is cleared instead, clicking the parent's centre.
            if (!(useBackBuffer || this.lastNativeDump == null)) {
                DumpNode parent = getSt().getSearchElement().getParent();
                if (null != parent) {
                    String parentText = parent.getPropertyValue("text");
                    Rectangle bound = parent.getScreenBounds();
                    // Centre of the parent bounds, e.g. x=10, y=20, w=100, h=40 gives (60, 40).
                    Point pt = new Point(bound.x + bound.width / 2, bound.y + bound.height / 2);
                    getSt().setClickPoint(pt.x, pt.y, uiHandler);
                    if (parentText != null) {
                        ln = parentText.length();
                        int ws = parentText.split("\\s+").length;
                        if (ws > 3) {
                            return null;
                        }
                        ((IosDevice) uiHandler).replaceTextAt(ln, "", this.defaultClickDownTime, getSt().getCommandPoint(), ws - 1, fromKeyboard);
                    } else {
                        // With no parent text, nothing is typed and the method returns null to
                        // fall back.
                        click = false;
                    }
                }
            }
        }
        if (click) {
            if (((AbstractDevice) uiHandler).isLandscape()) {
                // The element is looked up again after clearing, so the click point and keyboard
                // overlap use its current position.
                region = this.waitForElementInt("NATIVE", lookupElement, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null);
                ImageRegion keyButton = ((BaseIosDevice) uiHandler).findKeyboardRegion(this.lastNativeDump);
                if (region != null && keyButton != null && region.asRectangle().intersects(keyButton.asRectangle())) {
                    fromKeyboard = true;
                }
            }
            getSt().setFoundRegion(region);
            getSt().setClickPoint(region.getCorner().x, region.getCorner().y, uiHandler);
            ((IosDevice) uiHandler).replaceTextAt(ln, encryptedText, this.defaultClickDownTime, getSt().getCommandPoint(), 1, fromKeyboard);
            getSt().setStatus(true);
            getSt().setTextEntered(true);
            return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        }
        return null;
    }

    @Override
    public Map<String, ?> elementGetText(String zoneName, String element, int index) {
        try {
            String _element;
            // The modified name is assigned back to element so the catch message shows it too.
            element = _element = this.modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Get text from element " + zoneName + ":" + _element + "[" + index + "]");
            RecognitionMethod recognitionMethod = this.checkZoneAndElement(zoneName, _element);
            if (this.winActiveWait(getSt())) {
                String zone = this.checkEmptyZoneName(zoneName);
                DeviceDriver uiHandler = this.getUiHandler();
                if (recognitionMethod == RecognitionMethod.COMPLEX) {
                    ComplexObject co = this.zoneController.findVisibleElement(zone, _element);
                    DeviceType deviceType = uiHandler.getDeviceType();
                    // The native value is preferred over the web value, as in elementSendText.
                    if (co.hasNativeValue(deviceType)) {
                        getSt().setFoundRegion(this.waitForElementInt("NATIVE", co.getNativeKey(deviceType) + "=" + co.getNativeValue(deviceType), index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                    } else if (co.hasWebValue()) {
                        getSt().setFoundRegion(this.waitForElementInt("WEB", co.getWebKey() + "=" + co.getWebValue(), index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    } else {
                        throw new InternalException(null, "No native values for element: " + _element, InternalException.USER_INPUT_ERROR);
                    }
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                        } else {
                            // Text falls back from textContent to value to the element's visible
                            // text whenever the previous one is empty.
                            getSt().setText(getSt().getRegion().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getText());
                            }
                        }
                        // A null result is reported as an empty string so callers never receive
                        // null text for a found element.
                        if (getSt().getText() == null) {
                            getSt().setText("");
                        }
                        getSt().setStatus(true);
                    }
                } else if (recognitionMethod == RecognitionMethod.NATIVE) {
                    getSt().setFoundRegion(this.waitForElementInt("NATIVE", _element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.NATIVE, 0, null, this.textColor, null));
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            getSt().setStatus(true);
                        } else {
                            getSt().setScreen(uiHandler.getScreen(true));
                            getSt().setText(uiHandler.getSerial());
                            getSt().setStatus(true);
                        }
                    }
                } else if (recognitionMethod == RecognitionMethod.WEB) {
                    getSt().setFoundRegion(this.waitForElementInt("WEB", _element, index, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    if (getSt().getRegion() != null) {
                        if (getSt().getSearchElement() != null) {
                            getSt().setText(getSt().getSearchElement().getPropertyValue("text"));
                            // A dump text property returns at once. Otherwise textContent, then
                            // value, is fetched from the page, and a failed fetch puts its result
                            // into the error message.
                            if (getSt().getText() != null) {
                                getSt().setStatus(true);
                                return buildResponse(DEFAULT_BUILD_RESPONSE);
                            }
                            OperationResult res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.GET_PROPERTY, "textContent");
                            if (!res.isError()) {
                                getSt().setText(res.getResult());
                                if (getSt().getText().isEmpty()) {
                                    res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.GET_PROPERTY, "value");
                                    if (!res.isError()) {
                                        getSt().setText(res.getResult());
                                    }
                                }
                            } else {
                                getSt().setErrorMessage(res.getResult());
                            }
                            getSt().setStatus(!res.isError());
                        } else {
                            getSt().setText(getSt().getRegion().getElement().getAttribute("textContent"));
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getAttribute("value"));
                            }
                            if (getSt().getText().isEmpty()) {
                                getSt().setText(getSt().getRegion().getElement().getText());
                            }
                            getSt().setStatus(true);
                        }
                    }
                } else {
                    throw new InternalException(null, "ElementGetText is supported only for native/web elements", InternalException.USER_INPUT_ERROR);
                }
                // Every method that finds nothing lands here. The zone element is recorded for the
                // report and the status is set to false.
                if (getSt().getRegion() == null) {
                    getSt().setComplexElement(this.zoneController.findInScreen(zone, this.getWindow()));
                    getSt().setStatus(false);
                    this.buildElementNotIdentifiedErrorMessage(_element);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get text from '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> hybridGetHtml(String frame, int index) {
        try {
            setCommandLogLine(getSt(), "Get HTML content of: " + frame);
            boolean isEnabled = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (isEnabled) {
                DeviceDriver uiHandler = getUiHandler();
                // The page's full HTML is read through a script that assigns it to result, waiting
                // up to clickTimeout.
                String json = uiHandler.readFile(frame, index, "result = document.body.parentNode.innerHTML;", clickTimeout);
                JSResult jsResult = JSResult.createJSResult(json);
                getSt().setText(jsResult.getResult());
                getSt().setScreen(uiHandler.getScreen(true));
                // Status follows the script outcome; the screen is captured again after the script
                // runs.
                getSt().setStatus(jsResult.isSucceed());
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get HTML content '" + frame + "'");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    private Map<String, ?> hybridGet(String expression, boolean changeHistory, boolean setTitle) {
        try {
            checkStop();
            expression = expression.trim();
            setCommandLogLine(getSt(), "Launch URL: " + expression);
            DeviceDriver uiHandler = getUiHandler();
            // URL launch needs a real Device handler; any other handler returns an error response
            // before checkState is called.
            if (!(uiHandler instanceof Device)) {
                return buildExceptionResponse(null, "No device is set.");
            }
            boolean result = uiHandler.checkState(expression, changeHistory, setTitle);
            getSt().setStatus(result);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        } catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to launch URL: " + expression);
        }
    }

    private Map<String, ?> hybridSelect(ElementCommandContext context, String value) {
        String element;
        String elementType;
        String _el = element = context.getElementName();
        if (element.startsWith("//*") || element.startsWith("xpath=")) {
            elementType = "xpath";
        } else if (element.startsWith("name=")) {
            _el = element.replace("name=", "");
            elementType = "name";
        } else if (element.startsWith("id=")) {
            _el = element.replace("id=", "");
            elementType = "id";
        } else if (element.startsWith("css")) {
            throw new RuntimeException("css identifier not supported for Set Picker values");
        } else {
            _el = this.valueToXPath(_el, null);
            elementType = "xpath";
        }
        // The arguments shift here: the kind goes into element, the locator into value, and the
        // option into text.
        return this.hybridSelect(null, 0, elementType, _el, value);
    }

    public Map<String, ?> hybridSelect(String type, int index, String element, String value, String text) {
        try {
            setCommandLogLine(getSt(), "Select " + text + " in WebView " + element + ":" + value);
            boolean isActs = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            getSt().setStatus(false);
            if (isActs) {
                DeviceDriver uiHandler = getUiHandler();
                // In this overload element holds the locator kind. An xpath kind selects through
                // the web dump; other kinds go to typeText with the raw arguments.
                if (element.toLowerCase().equals("xpath")) {
                    if (value.startsWith("xpath=")) {
                        value = value.substring("xpath=".length());
                    }
                    getSt().setFoundRegion(this.waitForElementInt("WEB", "xpath=" + value, 0, this.clickTimeout, this.getWindow(), RecognitionMethod.WEB, 0, null, this.textColor, null));
                    // Status stays false unless both a region and a dump element were found and
                    // the select reported no error.
                    if (!(getSt().getRegion() == null || getSt().getSearchElement() == null)) {
                        OperationResult res = null;
                        res = ((DumpWebElement) getSt().getSearchElement()).execute((Device) uiHandler, ImageOperationType.WEB_SELECT, text);
                        getSt().setStatus(!res.isError());
                    }
                } else {
                    uiHandler.typeText(type, index, element, value, text, clickTimeout);
                    getSt().setScreen(uiHandler.getScreen(true));
                    getSt().setStatus(true);
                }
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to HTML select '" + type + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    @Override
    public Map<String, ?> hybridRunJavascript(String frame, int index, String js) {
        try {
            setCommandLogLine(getSt(), "Run javascript on WebView");
            boolean isEnabled = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (isEnabled) {
                // A terminating semicolon is appended if missing, e.g. "x=1" becomes "x=1;".
                js = js.endsWith(";") ? js : js + ";";
                DeviceDriver uiHandler = getUiHandler();
                String jsonResult = uiHandler.readFile(frame, index, js, clickTimeout);
                JSResult jsr = JSResult.createJSResult(jsonResult);
                getSt().setStatus(jsr.isSucceed());
                // On failure both the text and the error message hold the script's message; on
                // success the text holds the result and the error is cleared.
                getSt().setText(getSt().isStatus() ? jsr.getResult() : jsr.getMessage());
                getSt().setErrorMessage(getSt().isStatus() ? null : jsr.getMessage());
                getSt().setScreen(uiHandler.getScreen(true));
                Map<String, Object> res = buildResponse(DEFAULT_BUILD_RESPONSE);
                // The response also carries the result type and console log from the script.
                res.put("type", jsr.getResultType());
                res.put("jslog", jsr.getConsoleLog());
                // The raw JSON is logged only in automation mode.
                if (StudioConfig.automationMode) {
                    log.debug("json=" + jsonResult);
                }
                return res;
            }
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to run javascript '" + frame + "'");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

	public Map<String, ?> elementGetProperty(String zoneNameArg, String elementNameArg, int indexArg, String propertyNeeded) {
		if ("text".equalsIgnoreCase(propertyNeeded) && !elementNameArg.startsWith("xpath=")) {
			return elementGetText(zoneNameArg, elementNameArg, indexArg);
		}
		String elementName = modifyElementNameIfNeeded(elementNameArg);
		try {
			setCommandLogLine(getSt(), "Get " + propertyNeeded
					+ " from element " + zoneNameArg + ":"
					+ elementName + "[" + indexArg + "]");
			RecognitionMethod method = checkZoneAndElement(zoneNameArg, elementName);
			boolean windowActive = winActiveWait(getSt());
			DeviceDriver device = getUiHandler();
			if (windowActive) {
				String zoneName = checkEmptyZoneName(zoneNameArg);
				if (method == RecognitionMethod.COMPLEX) {
					ComplexObject complexObj = zoneController.findVisibleElement(zoneName, elementName);
					DeviceType deviceType = device.getDeviceType();
					if (!complexObj.hasNativeValues(deviceType)) {
						throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
					}
					boolean nclick = false;
					// This compares a DeviceType with a RecognitionMethod constant, so nclick is
					// set only when getDeviceType() returns an object equal to
					// RecognitionMethod.WEB.
					if(elementName != null && elementName.toLowerCase().startsWith("nclick:") && deviceType.equals(RecognitionMethod.WEB)){
						nclick = true;
						// Strips the seven-character "nclick:" prefix, so "nclick:btn" becomes
						// "btn".
						elementName = elementName.substring(7);
						log.debug("Will use nclick");
					}
					// Up to five attempts. An error from the property read sleeps 500 ms and
					// retries, while a missing element or a successful read ends the loop.
					for (int k = 0; k < 5; ++k) {
						ImageRegion elementResult = waitForElementInt("NATIVE", 
								complexObj.getNativeLocatorType(deviceType) + "=" + complexObj.getNativeLocatorValue(deviceType), indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.NATIVE, nclick ? 2 : 0,null, textColor,null);
						getSt().setElementResult(elementResult);

						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								OperationResult result = device.runOperation(getSt().getSearchElement(),
										ImageOperationType.GET_PROPERTY, propertyNeeded);
								// A null result is turned into an error, so status stays false and
								// the loop retries.
								if(result.getResult() == null) {
									result = new FailureResult("Wrong property '" + propertyNeeded + "'");
								}
								getSt().setText(result.getResult());
								getSt().setStatus(!result.isError());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else {
								// With no dump node behind the match, the property is read from
								// the device state rather than from an element.
								getSt().setElementResult(device.getState(true));
								getSt().setText(device.getPropertyFor(propertyNeeded, null));
								getSt().setStatus(true);
								break;
							}
						} else {
							break;
						}
					}
				} else if (method == RecognitionMethod.NATIVE) {
					// Up to three attempts, retried only when the property operation reports an
					// error.
					for (int i = 0; i < 3; ++i) {
						ImageRegion elementResult = waitForElementInt("NATIVE", elementName, indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
						getSt().setElementResult(elementResult);
						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								OperationResult result = null;
								// Property names are matched case-insensitively against the node's
								// cached properties. The device is queried only when none match.
								for (String key : getSt().getSearchElement().getProperties().keySet()){
									if(key.equalsIgnoreCase(propertyNeeded)){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue(key),false);
										break;
									}
								}

								if(result == null){
									result = device.runOperation(getSt()
											.getSearchElement(), ImageOperationType.GET_PROPERTY, propertyNeeded);
									if(result.getResult() == null) {
										result = new FailureResult("Wrong property '" + propertyNeeded + "'");
									}
								}
								getSt().setText(result.getResult());
								getSt().setStatus(!result.isError());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else {
								getSt().setElementResult(device.getState(true));
								getSt().setText(device.getPropertyFor(propertyNeeded, null));
								getSt().setStatus(true);
								break;
							}
						} else {
							break;
						}
					}
				} else if (method == RecognitionMethod.WEB) {
					// Unlike the native branches, a null element result does not break out here,
					// so a missing web element is looked up all three times.
					for (int i = 0; i < 3; ++i) {
						ImageRegion elementResult = waitForElementInt("WEB", elementName, indexArg, 
								clickTimeout, getWindow(), RecognitionMethod.WEB, 0, null, textColor,null);
						getSt().setElementResult(elementResult);
						if (getSt().getElementResult() != null) {
							if (getSt().getSearchElement() != null) {
								getSt().setWebOperation(true);
								OperationResult result = null;
								for (String key : getSt().getSearchElement().getProperties().keySet()){
									// For "text", a cached "value" or "textContent" key is also
									// accepted. Whichever matching key the iteration reaches first
									// wins.
									if(key.equalsIgnoreCase(propertyNeeded) || (propertyNeeded.equalsIgnoreCase("text") && (key.equalsIgnoreCase("value")  || key.equalsIgnoreCase("textContent")))){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue(key),false);
										break;
									}
								}
								if(result == null){
									// "locationSize" is matched case-sensitively and joins four
									// cached values as "x,y,width,height", for example
									// "10,20,100,40".
									if("locationSize".equals(propertyNeeded)){
										result = new OperationResult(getSt().getSearchElement().getPropertyValue("x") + ","
												+ getSt().getSearchElement().getPropertyValue("y") + "," 
												+ getSt().getSearchElement().getPropertyValue("width") + "," 
												+ getSt().getSearchElement().getPropertyValue("height"),false);
									} else {
										result = ((DumpWebElement) getSt().getSearchElement()).execute((Device) device, ImageOperationType.GET_PROPERTY, propertyNeeded);
									}
								}
								getSt().setStatus(!result.isError());
								getSt().setText(result.getResult());
								if(result.isError()){
									ThreadWaits.sleep(500L);
								} else {
									break;
								}
							} else if(getSt().getElementResult().getElement() instanceof HybridWebElement){
								if("x".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getLocation().x +"");
									getSt().setStatus(true);
									break;
								}
								if("y".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getLocation().y +"");
									getSt().setStatus(true);
									break;
								}
								if("width".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getSize().width +"");
									getSt().setStatus(true);
									break;
								}
								if("height".equalsIgnoreCase(propertyNeeded)){
									getSt().setText(getSt().getElementResult().getElement().getSize().height +"");
									getSt().setStatus(true);
									break;
								}
								JSResult jsResult = ((HybridWebElement)getSt().getElementResult().getElement()).getProperty(propertyNeeded);

								if(jsResult.isSucceed()){
									getSt().setText(jsResult.getResult());
									getSt().setStatus(true);
									break;
								}
								getSt().setText(jsResult.getMessage());
								getSt().setStatus(false);
								// A failed JS lookup is not retried. Its message becomes the
								// response text with status false.
								break;
							} else {
								getSt().setText(getSt().getElementResult().getElement().getAttribute(propertyNeeded));
								getSt().setStatus(true);
								break;
							}
						}
					}
				} else {
					throw new InternalException(
							null,
							"The ElementGetProperty command is supported only for native\\Web recognition methods.",
							InternalException.USER_INPUT_ERROR);
				}
				// When nothing was found, the response carries the zone region and an
				// element-not-identified error.
				if (getSt().getElementResult() == null) {
					getSt().setElementResult(zoneController.findInScreen(zoneName,
							getWindow()));
					getSt().setStatus(false);
					buildElementNotIdentifiedErrorMessage(elementName);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Failed to get property from '" + elementName + "'", DEFAULT_BUILD_RESPONSE);
		}
		// A failure with text becomes an exception response using that text as the message. The
		// text is cleared first so it is not also reported as the result.
		if(!getSt().isStatus() && getSt().getText() != null){
			String text = getSt().getText();

			getSt().setText(null);

			return buildExceptionResponse(null, text, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	/**
	 * Finds the row element and the column element separately, then reads the text inside the cell
	 * where they cross.
	 */
	public Map<String, ?> elementGetTableValue(String tableName, int row,
			String colName) {
		String errorMessage = "Failed to get table value from '" + tableName + "' / '" + colName + "'";

		try {
			setCommandLogLine(getSt(),
					"Get table value for '" + tableName + "' / '" + colName
					+ "'");
			if (winActiveWait(getSt())) {
				ImageRegion rowResult = waitForElementInt("NATIVE", tableName,
						row, clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
					if (rowResult != null) {
						ImageRegion colResult = waitForElementInt("NATIVE", colName, 0, clickTimeout, getWindow(),
								RecognitionMethod.NATIVE, 0, null, textColor,null);
						if (colResult != null) {
						// The cell rectangle takes its x and width from the column and its y and
						// height from the row.
						getSt().setElementResult(ImageRegion.newBuilder()
								.withPosition(new Point(colResult.getPosition().x, rowResult.getPosition().y))
								.withWidth(colResult.getWidth())
								.withHeight(rowResult.getHeight()).build());
						List<WebElement> elements = getUiHandler().findElements(
								(String) null, (String) null);
						if (elements != null) {
							// The area is widened by 5 px on each side. For example, a cell at
							// (100,200) sized 50x30 is searched as (95,195) sized 60x40.
							getSt().setText(TextDumper.getTextInArea(
									elements,
									new Rectangle(getSt().getElementResult().getPosition().x - 5,
											getSt().getElementResult().getPosition().y
											- 5, getSt().getElementResult().getWidth() + 10,
											getSt().getElementResult().getHeight() + 10),
											false, null));
							getSt().setStatus(true);
						}
						// Status is true even when the dump is null, in which case no text is set.
						getSt().setStatus(true);
					} else {
						getSt().setErrorMessage(
								"Column location wasn't found: " + colName);
						getSt().setStatus(false);
					}
				} else {
					getSt().setErrorMessage(
							"Row location wasn't found: " + tableName + "["
									+ row + "]");
					getSt().setStatus(false);
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, DEFAULT_BUILD_RESPONSE);
		}

		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> elementGetTableRowsCount(String tableName,
			int tableIndex, boolean includeHidden) {
		return elementGetTableRowsCount("NATIVE", tableName, tableIndex, includeHidden);
	}

	public  Map<String, ?> elementGetTableRowsCount(String zoneNameArg, String tableName, int tableIndex,
			boolean includeHidden) {
		// Operation flag 5 is used here. Scroll and set commands also OR in
		// CHANGE_SCREEN_OPERATION.
		final int OPERATION_TYPE = 5;
		String errorMessage = "Failed to get table rows count from '" + tableName + "' [" + tableIndex + "]";

		try {
			setCommandLogLine(getSt(), "Get table rows count for '" + tableName + "'");
			if (winActiveWait(getSt())) {
				RecognitionMethod method = checkZoneAndElement(zoneNameArg, tableName);
				String zoneName = checkEmptyZoneName(zoneNameArg);
				ImageRegion rowResult = waitForElementInt(zoneName, tableName, tableIndex,
						clickTimeout, getWindow(), method, 0, null, textColor,null);
				getSt().setElementResult(rowResult);

				if (getSt().getElementResult() != null) {
					int index = 0;
					DeviceDriver device = getUiHandler();
					if (getSt().getSearchElement() != null) {
						OperationResult result = device.runOperation(getSt()
								.getSearchElement(),
								ImageOperationType.TABLE_GET_ROWS,
								Boolean.toString(includeHidden));
						if(result.isError()) {
							getSt().setStatus(false);
							getSt().setErrorMessage(result.getResult());
							return buildResponse(OPERATION_TYPE);
						}
						// The device returns the count as text. A non-numeric value throws and is
						// reported through the catch block.
						index = Integer.parseInt(result.getResult());
					} else {
						// Without a dump node, the count comes from the device by table name and
						// index.
						index = device.getIndex(tableName, tableIndex,
								includeHidden);
					}
					getSt().setStatus(true);
					getSt().setText("Count: " + index);
					Map<String, Object> data = buildResponse(OPERATION_TYPE);
					data.put("count", index);
					return data;
				}
				getSt().setErrorMessage(
						"Table wasn't found: " + tableName + "[" + tableIndex
						+ "]");
				getSt().setStatus(false);
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(OPERATION_TYPE);
	}

	public Map<String, ?> elementScrollToTableRow(String zoneNameArg,
			String tableName, int index, int row) {
		// Evaluates to 5, or 7 when images are posted in the report.
		final int OPERATION_TYPE = 1 | CHANGE_SCREEN_OPERATION | 4;
		String errorMessage = "Failed to get table rows count from '" + tableName + "' [" + index + "]";

		try {
			setCommandLogLine(getSt(), "Scroll table '" + tableName + "[" + index + "]" + "' to row " + row);
			if (winActiveWait(getSt())) {
				RecognitionMethod method = checkZoneAndElement(zoneNameArg, tableName);
				String zoneName = checkEmptyZoneName(zoneNameArg);
				ImageRegion tableResult = waitForElementInt(zoneName, tableName, index,
						clickTimeout, getWindow(), method, 0, null, textColor,null);
				getSt().setElementResult(tableResult);
				if (getSt().getElementResult() != null) {
					Point point = null;
					DeviceDriver device = getUiHandler();
					OperationResult result = null;
					if (getSt().getSearchElement() != null) {
						result = device.runOperation(getSt()
								.getSearchElement(),
								ImageOperationType.TABLE_SCROLL_TO_ROW,
								Integer.toString(row));
					} else {
						result = device.performOnElement(tableName, index, row, getSt().getElementResult().getElement());
					}
					if(result.isError()) {
						getSt().setStatus(false);
						getSt().setErrorMessage(result.getResult());
						return buildResponse(OPERATION_TYPE);
					}
					getSt().setStatus(true);
					return buildResponse(OPERATION_TYPE);
				}
				getSt().setErrorMessage("Table wasn't found: " + tableName + "[" + index + "]");
				getSt().setStatus(false);
			}
		} catch(Throwable e) {
			return buildExceptionResponse(e, errorMessage, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(OPERATION_TYPE);
	}

	public Map<String, ?> elementScrollToTableRow(String tableName, int index,
			int row) {
		return elementScrollToTableRow("NATIVE", tableName, index, row);
	}

	@Override
	public Map<String, ?> runNativeAPICall(String zoneNameArg, String elementNameArg, int index, String text) {
		String errorMessage = "Failed to perform native API call";
		try {
			final String elementName = modifyElementNameIfNeeded(elementNameArg);
			// Only the first line of the script is logged.
			setCommandLogLine(getSt(), "Run native API call, element '" + elementName + "'" + (zoneNameArg!=null ? " in zone " + zoneNameArg : "") + ", index: " + index + " script: " + text.split("[\\r\\n]+")[0]);
			if (winActiveWait(getSt())) {
				DeviceDriver device = getUiHandler();
				DumpNode root = device.getDump();
				// Rejects an installed app whose dump root is native and clickable.
				if (device.isInstalled() && root != null && !root.isWeb() && root.isClickable()) {
					throw new InternalException(null, "The RunNativeAPICall command is supported only on instrumented applications.", InternalException.USER_INPUT_ERROR);
				}
				// Up to five attempts. A script error sleeps 500 ms and retries, while a missing
				// element throws at once.
				for (int i = 0; i < 5; i++) {
					ImageRegion elementResult = waitForElementInt(zoneNameArg, elementName, index, clickTimeout, getWindow(),
							RecognitionMethod.NATIVE, 0, null, textColor,null);
					getSt().setElementResult(elementResult);

					if (getSt().hasSearchElement()) {

						// The script is sent as a GET_PROPERTY call with the "jsExe:" prefix.
						OperationResult result = device.runOperation(getSt().getSearchElement(), ImageOperationType.GET_PROPERTY, "jsExe:" + text);
						// Status is optimistically set to true, then cleared if the operation
						// reports an error.
						getSt().setStatus(true);
						getSt().setText(result.getResult());
						if (result.isError()) {
							getSt().setStatus(false);
							ThreadWaits.sleep(500L);
						} else {
							break;
						}
					} else {
						getSt().setElementResult(zoneController.findInScreen(zoneNameArg, getWindow()));
						getSt().setStatus(false);
						buildElementNotIdentifiedErrorMessage(elementName);
						throw new ElementNotFoundException(getSt().getErrorMessage());
					}
				}
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage, DEFAULT_BUILD_RESPONSE);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> setPickerValues(String zoneName, String elementName, int indexOfElement, int itemToSelect, String expectedValue) {
		int actions = 1 | CHANGE_SCREEN_OPERATION | 4;
		try {
			if (!winActiveWait(getSt())) {
				getSt().setText("");
				return buildResponse(actions);
			}

			ElementCommandContext commandContext = generateCommandProperties(zoneName, elementName, indexOfElement, actions);

			return setPickerValues(commandContext, itemToSelect, expectedValue);
		} catch (Throwable e) {
			return buildExceptionResponse(e, e.getMessage(), DEFAULT_BUILD_RESPONSE);
		}
	}


	/**
	 * Web elements are handled by hybridSelect. Everything else waits for the native element and
	 * runs the picker command that PickerCommandFactory creates.
	 */
	private Map<String, ?> setPickerValues(ElementCommandContext commandContext, int itemToSelect, String expectedValue) {
		if (commandContext.getSearchElement() ==RecognitionMethod.WEB) {
			return hybridSelect(commandContext, expectedValue);
		} else {
			ImageRegion elementResult = waitForElementInt("NATIVE", commandContext.getPath(), commandContext.getIndex(),
					clickTimeout, getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
			getSt().setElementResult(elementResult);
			return executeCommand(new PickerCommandFactory(getSt(), commandContext, expectedValue, itemToSelect).create());
		}
	}

	@Override
	public Map<String, ?> elementSetProperty(String zoneNameArg,
			String elementNameArg, int index,
			String property, String value) {

		String errorMessage = "Failed to set property for '" + elementNameArg + "'";
		int actions = 1 | CHANGE_SCREEN_OPERATION
				| 4;
		try {
			ElementCommandContext commandContext = generateCommandProperties(zoneNameArg, elementNameArg, index, actions);
			setCommandLogLine(zoneNameArg, elementNameArg, index, property, value);
			DeviceDriver device = commandContext.getUiHandler();

			// An invalid property or value returns at once, before the window is checked.
			if (!validateProperty(property, value)) return buildResponse(actions);

			// "uiautomation" is resolved by the device without locating any element or waiting for
			// the window.
			if (property.equals("uiautomation")) {
				getSt().setText(device.resolveValue(property, value));
				getSt().setStatus(true);
				return buildResponse(actions);
			}

			if (!winActiveWait(getSt())) {
				getSt().setText("");
				return buildResponse(actions);
			}

			if (commandContext.getSearchElement() == RecognitionMethod.WEB) {
				executeWebCommand(commandContext, property, value);
				return buildResponse(actions);
			} else {
				// Only an error from SET_PROPERTY loops. Every other path reaches the break at the
				// end of the first pass.
				for (int i = 0; i < 5; i++) {
					ImageRegion elementResult = waitForElementInt("NATIVE", commandContext.getPath(), commandContext.getIndex(), clickTimeout,
							getWindow(), RecognitionMethod.NATIVE, 0, null, textColor,null);
							getSt().setElementResult(elementResult);
							if (getSt().getElementResult() != null) {
								if (getSt().getSearchElement() != null) {
									getSt().setStatus(true);
									DumpNode element = getSt().getSearchElement();

									// Native "text" on a non-picker is routed to elementSendText,
									// except on instrumented iOS, which uses SET_PROPERTY.
									if(property.equalsIgnoreCase("text") && !PickerCommand.isPicker(element)
											&& (!DeviceUtils.isIos(device) || !getSt().isInstrumented())) {
										// This returns elementSendText's response in place of this
										// command's.
										return elementSendText(zoneNameArg, elementNameArg, index, value);
									}

									OperationResult result = device.runOperation(element, ImageOperationType.SET_PROPERTY, new String[]{property, value});
									if(result.isError()){
										getSt().setStatus(false);
										ThreadWaits.sleep(500L);
										continue;
									} else {
										break;
									}
								} else {
									getSt().setElementResult(device.getState(true));
									getSt().setText(device.resolveValue(property, value));
									getSt().setStatus(true);
								}
							}
							if (getSt().getElementResult() == null) {
								getSt().setElementResult(zoneController.findInScreen(zoneNameArg, getWindow()));
								getSt().setStatus(false);
								buildElementNotIdentifiedErrorMessage(elementNameArg);
							}
							break;
				}
				// The response text is cleared for native set operations.
				getSt().setText("");
			}
		} catch (Throwable e) {
			return buildExceptionResponse(e, errorMessage);
		}

		return buildResponse(actions);
	}
	
	private ElementCommandContext generateCommandProperties(String zoneNameArg, String elementNameArg, int index) {
		return generateCommandProperties(zoneNameArg, elementNameArg, index, 5);
	}

	private ElementCommandContext generateCommandProperties(String zoneNameArg, String elementNameArg, int index, int mode) {
		final String elementName = modifyElementNameIfNeeded(elementNameArg);
		DeviceDriver device = getUiHandler();
		RecognitionMethod method = checkZoneAndElement(zoneNameArg, elementName);
		String zoneName = checkEmptyZoneName(zoneNameArg);
		// COMPLEX elements resolve to the "type=value" native locator for the current device type.
		// WEB and NATIVE use the element name as it is.
		String locator = getLocator(zoneName, elementName, device, method);
		return new ElementCommandContext(device, zoneName, elementName, method, locator, index, mode);
	}

	private String getLocator(String zoneName, String elementName, DeviceDriver device, RecognitionMethod method) {
		switch (method) {
			case COMPLEX: return getComplexNativeLocator(zoneName, elementName, device);
			case WEB: 
			case NATIVE: return elementName;
			// Any other recognition method is rejected as a user input error.
			default: throw new InternalException(null, "The ElementSetProperty command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
		}
	}

	private void setCommandLogLine(String zoneNameArg, String elementNameArg, int index, String property, String value) {
		setCommandLogLine(getSt(), "Set " + property + "=" + value + " from element " + zoneNameArg + ":"
				+ elementNameArg + "[" + index + "]");

	}
	
	/**
	 * Converts an empty zone name to null. A null name passes through unchanged.
	 */
	private String checkEmptyZoneName(String zoneNameArg) {
		if (zoneNameArg != null && zoneNameArg.isEmpty()) return null;
		return zoneNameArg;
	}

	private String getComplexNativeLocator(String zoneNameArg, String elementNameArg, DeviceDriver device) {
		ComplexObject complexObj = zoneController.findVisibleElement(zoneNameArg, elementNameArg);
		DeviceType deviceType = device.getDeviceType();
		if (!complexObj.hasNativeValues(deviceType)) {
			throw new InternalException(null, "No native values for element: " + elementNameArg, InternalException.USER_INPUT_ERROR);
		}

		// Produces "type=value", for example "xpath=//a" for type "xpath" and value "//a".
		return complexObj.getNativeLocatorType(deviceType) + "=" + complexObj.getNativeLocatorValue(deviceType);
	}


	private void executeWebCommand(ElementCommandContext commandContext, String property, String value) {
		ImageRegion elementResult;
		elementResult = waitForElementInt("WEB", commandContext.getElementName(), commandContext.getIndex(), clickTimeout,
				getWindow(), RecognitionMethod.WEB, 0, null, textColor,null);

		getSt().setElementResult(elementResult);
		// A dump web element is set through an operation. A hybrid element is set directly. If
		// neither is found, an identification error is thrown.
		if (getSt().hasSearchElement()) {
			OperationResult result = ((DumpWebElement) getSt().getSearchElement()).execute(commandContext.getDevice(), ImageOperationType.SET_PROPERTY, property, value);
			if(result.isError()) {
				getSt().setStatus(false);
			} else {
				getSt().setWebOperation(true);
				getSt().setStatus(true);
			}
		} else if(getSt().hasHybridElement()) {
			((HybridWebElement)getSt().getElementResult().getElement()).setProperty(commandContext.getElementName(), property, value);
			getSt().setWebOperation(true);
			getSt().setStatus(true);
		} else {
			throw new InternalException(null, "Element " + commandContext.getElementName() + "was not found", InternalException.ELEMENT_IDENTIFICATION);
		}
	}

    /**
     * Finite swipe inside the bounds of the identified element.
     */
    public Map<String, ?> elementSwipe(String zoneElement, String element, int searchTimeout, String direction, int swipeLength, int duration) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Element swipe " + zoneElement + ":" + element + "["+ searchTimeout + "] " + "direction " + direction);
            final RecognitionMethod recognitionMethod = checkZoneAndElement(zoneElement, element);
            // first need to wait on active window
            if (winActiveWait(getSt())) {
                zoneElement = checkEmptyZoneName(zoneElement);
                // The element search uses clickTimeout as its wait, alongside the caller's
                // searchTimeout argument.
                getSt().setFoundElement(waitForElementInt(zoneElement, element, searchTimeout, this.clickTimeout,
                        getWindow(), recognitionMethod, 0, null, textColor, null));
                getSt().setStatus(true);
                if (getSt().getFoundElement() == null) {
                    getSt().setZone(zoneController.findInScreen(zoneElement, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                } else {
                    swipeOperation(new Rectangle(getSt().getFoundElement().getPosition().x, getSt().getFoundElement().getPosition().y,
                            getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight()), direction, swipeLength, duration);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe element '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        // Flags 1 and 4 are always set. CHANGE_SCREEN_OPERATION adds bit 1 only when report images
        // are enabled.
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    public Map<String, ?> elementListVisible(final String internalJSonFormat, String elementZone, int index) {
        return elementListSelect(internalJSonFormat, elementZone, index, false);
    }

    public Map<String, ?> elementListPick(String listNameZone, String listName, String elementNameZone, String elementName, int index, boolean click) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Select element in a list " + elementName + (elementNameZone != null ? " in zone " + elementNameZone : "") + " [" + index + "] click: " + click);
            RecognitionMethod listRecognition = null;
            RecognitionMethod elemRecognition = null;
            // When both the list zone and the list name are empty, the list is treated as native.
            // elementListSelect then either applies its default xpath or skips the list lookup.
            if ((listNameZone == null || listNameZone.length() == 0) && (listName == null || listName.length() == 0)) {
                listRecognition = RecognitionMethod.NATIVE;
            } else {
                listRecognition = checkZoneAndElement(listNameZone, listName);
            }
            elemRecognition = checkZoneAndElement(elementNameZone, elementName);

            if (winActiveWait(getSt())) {
                String listWindow = checkEmptyZoneName(listNameZone);
                String elemWindow = checkEmptyZoneName(elementNameZone);
                DeviceType deviceType = getUiHandler().getDeviceType();
                // A complex list object must resolve to a native key=value locator, because
                // elementListSelect only handles native/web locators.
                if (listRecognition == RecognitionMethod.COMPLEX) {//complex object needed only native\web locator
                    ComplexObject object = null;
                    if (listName != null && !listName.isEmpty()) {
                        object = zoneController.findVisibleElement(listWindow, listName);
                        // hasNativeValues is called before the null check below, so a null object
                        // throws here rather than being skipped.
                        if (!object.hasNativeValues(deviceType)) {
                            throw new InternalException(null, "No native values for element: " + listName, InternalException.USER_INPUT_ERROR);
                        }
                        if (object != null) {
                            listName = object.getNativeKey(deviceType) + "=" + object.getNativeValue(deviceType);
                        }
                    }
                }
                ComplexObject complexObject = null;
                if (elemRecognition == RecognitionMethod.COMPLEX) {
                    complexObject = zoneController.findVisibleElement(elemWindow, elementName);
                    if (!complexObject.hasNativeValues(deviceType)) {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                    elementName = complexObject.getNativeKey(deviceType) + "=" + complexObject.getNativeValue(deviceType);
                }
                // Only native or complex recognition is accepted for both the list and the
                // element. Complex names have already been rewritten to native locators above.
                if ((listRecognition == RecognitionMethod.NATIVE || (listRecognition == RecognitionMethod.COMPLEX)) &&
                        (elemRecognition == RecognitionMethod.NATIVE || elemRecognition == RecognitionMethod.COMPLEX)) { //This command support only native\web recognition
                    return elementListSelect(listName, elementName, index, click);
                } else {
                    throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + elementName + "' in list " + listName, DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    @Override
    public Map<String, ?> elementListSelect(String itemListLocator, String itemLocator, int index, boolean click) {
        try {
            itemLocator = modifyElementNameIfNeeded(itemLocator);
            setCommandLogLine(getSt(), "Select element in a list " + itemLocator + "[" + index + "] " + "click: " + click);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            DeviceDriver uiHandler = getUiHandler();
            // Only Android devices that support a native dump, and do not have feature flag 1
            // enabled, get the default container xpath. It matches ListView, ScrollView and
            // RecyclerView. Other devices keep the empty list locator.
            if (uiHandler.getDeviceType() == DeviceType.ANDROID && (itemListLocator == null || itemListLocator.isEmpty()) && uiHandler.isNativeDumpSupported() && !uiHandler.isFeatureEnabled(1L)) {
                // no list locator given: use the default list xpath
                itemListLocator = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class='android.support.v7.widget.RecyclerView']";
            }
            if(itemListLocator != null && !itemListLocator.isEmpty()) {
                getSt().setFoundElement(waitForElementInt("NATIVE", itemListLocator, 0, this.clickTimeout,
                        getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                if (getSt().getFoundElement() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + itemListLocator + "'" + " could not be identified");
                    throw new InternalException(null, "List could not be identified: " + itemListLocator, InternalException.ELEMENT_IDENTIFICATION);
                }
                //List search
                if(getSt().isListSearch()) {
                    // The list-search path works on raw text, so a "text=" prefix is stripped
                    // before the locator is turned into an xpath. The check ignores case, and the
                    // fixed length of 5 fits every casing.
                    if (itemLocator.toLowerCase().startsWith("text=")) {
                        itemLocator = itemLocator.substring(5);
                    }
                    Object response = null;
                    if (DeviceUtils.isIos(uiHandler)) {
                        Rectangle listRect = getSt().getSearchElement().getBounds();
                        // The swipe band is the middle 70% of the list: it starts 15% below the
                        // list top and stops 15% above the bottom. For a list at y=100 with height
                        // 1000 the band is y=250, height 700, so swipes keep clear of the list
                        // edges.
                        Rectangle intersection = new Rectangle(listRect.x, (int) (listRect.y + (listRect.height * 0.15)), listRect.width, (int) (listRect.height * 0.7));
                        DumpNode rootDump = getSt().getFoundElement().getSearchElement();
                        String listLocatorXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                        String itemLocatorXpath = valueToXPath(itemLocator, null).substring("xpath=".length());
                        String xpath = listLocatorXpath + itemLocatorXpath;
                        DumpNode[] rootDumpElements = ElementFinder.getInstance().findArray(xpath, rootDump, false, true);
                        // Reject an index past the last match, so rootDumpElements[index] below is
                        // always in range. A negative index is not caught here and fails on the
                        // array access instead.
                        if (rootDumpElements.length <= index) {
                            throw new InternalException(null, "Unable to identify element: " + xpath, InternalException.ELEMENT_IDENTIFICATION);
                        }
                        DumpNode node = rootDumpElements[index];
                        // The item counts as visible when its center is below the band's center
                        // and above the band's center plus its height. With the band at y=250,
                        // height 700 (center 600), only centers between 600 and 1300 skip the
                        // scroll.
                        if (node.getBounds().getCenterY() > intersection.getCenterY() && node.getBounds().getCenterY() < intersection.getCenterY() + intersection.height) {
                            log.info("No need to swipe");
                        } else {
                            DumpOptions dumpOptions = DumpOptions.builder()
                                    .includeAttributes(true)
                                    .includeOffScreen(true)
                                    .includeWebViews(false)
                                    .build();
                            // A node at exactly (0,0) is taken to be an item the dump saw but did
                            // not place on screen. Its position cannot be used, so the list is
                            // first rewound to its top and then scanned downward.
                            if (node.getBounds().x == 0 && node.getBounds().y == 0) {
                                //x, y only when onScreen = true, but if item in the list and we didnt dump it its onScreen=false but the x position can be 0
                                //In this case we scroll to the top of the list to see at list on element of the list and if the list is Horizintal or Vertical
                                String listXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                                DumpNode[] listItems = ElementFinder.getInstance().findArray(listXpath + "/*", rootDump, false, false);
                                DumpNode listFirstItem = listItems[0];
                                boolean isHorizontalList = false;
                                // A first child with a nonzero x is read as a horizontal list. The
                                // probe below then filters on x instead of y.
                                if (listFirstItem.getBounds().x != 0) {
                                    isHorizontalList = true;
                                }
                                boolean swipeListToTop = false;
                                // Swipe up in bursts of four, for at most 10 rounds, until the
                                // first on-screen child with a positive coordinate is the same
                                // node as the list's first child. If the top is never reached, the
                                // loop still continues to the downward scan.
                                for (int i = 0; i < 10; i++) {
                                    DumpNode newlistFirstItem = ElementFinder.getInstance()
                                            .findArray(listXpath +
                                                            "/*[@onScreen='true' and @" +
                                                            (isHorizontalList ? "x" : "y") +
                                                            " > 0]",
                                                    rootDump, false, false
                                            )[0];
                                    swipeListToTop = listFirstItem.matches(newlistFirstItem, true);
                                    if (swipeListToTop) {
                                        break;
                                    } else {
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        // Let the scroll settle before the next dump, so the
                                        // comparison sees the final positions. checkStop lets a
                                        // stop request end the loop between rounds.
                                        Thread.sleep(1000);
                                        rootDump = uiHandler.dumpUi(dumpOptions);
                                        checkStop();
                                    }
                                }
                                String visibleItemXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                                // The "@y > 0" condition keeps only items that have real on-screen
                                // coordinates. This tells a truly visible match apart from one at
                                // the placeholder origin.
                                visibleItemXpath += valueToXPath(itemLocator, "and @y > 0").substring("xpath=".length());
                                // Scan down at most 10 times and stop at the first dump that shows
                                // the item. If the item sits outside the band, do one more swipe
                                // so it is not left against the list edge.
                                for (int trys = 0; trys < 10; trys++) {
                                    swipeOperation(intersection, "Down", 0, 1000);
                                    DumpNode currentDump = uiHandler.dumpUi(dumpOptions);
                                    checkStop();
                                    rootDumpElements = ElementFinder.getInstance().findArray(visibleItemXpath, currentDump, false, true);
                                    if (rootDumpElements.length != 0) {
                                        java.awt.Rectangle bounds = rootDumpElements[0].getBounds();
                                        if (!bounds.intersects(intersection)) {
                                            swipeOperation(intersection, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }

                            } else {
                                // A positive distance means the item is below the band center, so
                                // the content is swiped "Down". A negative distance swipes "Up".
                                int distanceToScroll = (int) (node.getBounds().getCenterY() - intersection.getCenterY());
                                boolean isUp = false;
                                if (distanceToScroll < 0) {
                                    isUp = true;
                                }
                                distanceToScroll = Math.abs(distanceToScroll);
                                // Swipe whole band heights first, then cover the remainder with
                                // one shorter swipe. With distance 1600 and height 700 that is 2
                                // full swipes plus a swipe of length 700-200=500.
                                int swipeCount = distanceToScroll / intersection.height;
                                for (int i = 0; i < swipeCount; i++) {
                                    swipeOperation(intersection, isUp ? "Up" : "Down", 0, 1000);
                                }
                                // Because swipeCount is floor(distance/height), yOffsetLeft always
                                // stays in 0..height-1.
                                int yOffsetLeft = distanceToScroll - (swipeCount * intersection.height); //round mus be 0..height
                                if (yOffsetLeft > 0) {
                                    // The length passed is height minus the remainder, not the
                                    // remainder itself. The value is handed to
                                    // getLineAcrossScreenByDirection as it stands.
                                    swipeOperation(intersection, isUp ? "Up" : "Down", intersection.height - yOffsetLeft, 1000);
                                }
                            }
                        }
                        if (click) {
                            // Search the combined list+item xpath with the same index as the dump
                            // lookup, so the click lands on the item that was scrolled into view.
                            getSt().setFoundElement(waitForElementInt("NATIVE", xpath,
                                    index, this.clickTimeout,
                                    getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                    } else {
                        //use the native solution
                        OperationResult result = uiHandler.runOperation(getSt().getSearchElement(),
                                ImageOperationType.SWIPE_TEXT,
                                itemLocator);
                        getSt().setStatus(!result.isError());
                        if (click) {
                            itemLocator = valueToXPath(itemLocator, null).substring("xpath=".length());
                            getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator, 0, this.clickTimeout, getWindow(),
                                    RecognitionMethod.NATIVE, 0, null, textColor, null));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                    }
                }
            }
            if (uiHandler.getDeviceType() == DeviceType.BB) {
                if (getSt().getFoundElement() != null) {
                    ((BBUIElement) getSt().getFoundElement().getElement()).select(itemLocator);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                // Try findInList up to 3 times with a 1 s pause between attempts. When not
                // clicking, also record the element's position; a lookup failure there is only
                // logged.
                for (int i = 0; i < 3; i++) {
                    getSt().setFound(uiHandler.findInList(itemListLocator,
                            itemLocator, index));
                    if (getSt().isFound()) {
                        if (!click) {
                            try {
                                getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator,
                                        index, 0,
                                        getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                            } catch (Exception e) {
                                log.debug("pos is null maybe because elementLocator is: " + itemLocator);
                            }
                        }
                        break;
                    }
                    ThreadWaits.sleep(1000);
                }
                if (!getSt().isFound() && uiHandler instanceof ExtendedDeviceController) {
                    ExtendedDeviceController agent = (ExtendedDeviceController) uiHandler;
                    String barId = null;
                    if (agent.isNonInstrumented()) {
                        IosInjector uiAutomation = (IosInjector) agent.getAgentInfo();
                        barId = uiAutomation.getUiAutomation().getCurrentBundleId();
                    }
                    // Text fallback for the springboard when the list search failed. It needs port
                    // number >= 8 and an available dump.
                    if (barId != null && barId.equals("com.apple.springboard") && agent.getPortNumber() >= 8 && agent.getDump() != null) {
                        String elemToSearch = "";
                        if(itemLocator != null && itemLocator.startsWith("xpath=//*[@text='")) {
                            elemToSearch = itemLocator.substring(17, itemLocator.indexOf("']"));
                        }
                        if (!elemToSearch.isEmpty()) {
                            getSt().setFound(agent.checkFeature(elemToSearch, click));
                        }
                    }
                }

                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + itemLocator + " in the list");
                } else {
                    ThreadWaits.sleep(1000);
                    if (click) {
                        // On WP8, try the device's own list click first and return as soon as it
                        // succeeds. If it fails, fall through to the generic find-and-click below.
                        if (uiHandler.getDeviceType() == DeviceType.WP8) {
                            getSt().setStatus(((WPDeviceImpl) uiHandler).clickListElement(itemListLocator, itemLocator, index));
                            if (getSt().isStatus()) {
                                return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                            }
                        }
                        boolean useNClick = false;
                        // An "nclick:" prefix, matched without regard to case, forces the native
                        // element click in internalClick. The prefix is removed before the element
                        // is searched.
                        if (itemLocator != null && itemLocator.toLowerCase().startsWith("nclick:")) {
                            useNClick = true;
                            itemLocator = itemLocator.substring("nclick:".length());
                        }
                        getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator,
                                index, this.clickTimeout,
                                getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                        if (getSt().getFoundElement() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                        } else {
                            internalClick(useNClick, false, 0, 0, false, 1, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + itemLocator + "' in list " + itemListLocator, DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    private void internalClick(boolean isNClick, boolean isMarkClicked, int xOffset, int yOffset,
                               boolean longClick, int keepDurationOfShowtap, int downTime) {
        DeviceDriver uiHandler = getUiHandler();

        //Decide whether we want to click on the element. If yes use native Click
        //Else continue with standard image center click.
        if ((uiHandler.isNativeClick() || isNClick) && !isMarkClicked && getSt().getFoundElement().getElement() != null) {
            getSt().getFoundElement().getElement().click();
        } else {
            // Clamp the center into 0..size-1 on each axis before the coordinate click. The upper
            // bound is applied only when the screen size is known. The clamp changes the found
            // element's center point itself, and the offsets are added after clamping, so the
            // final point can still fall off screen.
            if (getSt().getFoundElement().getCenter().x < 0) {
                log.debug("Change x=" + 0);
                getSt().getFoundElement().getCenter().x = 0;
            }
            if (deviceScreenDimension != null && getSt().getFoundElement().getCenter().x >= deviceScreenDimension.width) {
                getSt().getFoundElement().getCenter().x = deviceScreenDimension.width - 1;
                log.debug("Change x=" + getSt().getFoundElement().getCenter().x);
            }
            if (getSt().getFoundElement().getCenter().y < 0) {
                log.debug("Change y=" + 0);
                getSt().getFoundElement().getCenter().y = 0;
            }

            if (deviceScreenDimension != null && getSt().getFoundElement().getCenter().y >= deviceScreenDimension.height) {
                getSt().getFoundElement().getCenter().y = deviceScreenDimension.height - 1;
                log.debug("Change y=" + getSt().getFoundElement().getCenter().y);
            }
            getSt().setClickPoint(getSt().getFoundElement().getCenter().x + xOffset,
                    getSt().getFoundElement().getCenter().y + yOffset, uiHandler);

            uiHandler.performSwipe(getAppTitle(), currentWindowId,
                    getSt().getFoundElement().getCenter().x + xOffset,
                    getSt().getFoundElement().getCenter().y + yOffset,
                    keepDurationOfShowtap, longClick, downTime);
        }
    }

    /**
     * @return true once the window is active, false if the click timeout passed first
     */
    private boolean winActiveWait(CommandResult2 st) {
        checkStop();
        long start = System.currentTimeMillis();
        while (true) {
            if (winActivate(st)) {
                break;
            }
            long now = System.currentTimeMillis();
            if (now - start > this.clickTimeout) {
                return false;
            }
        }
        return true;
    }

    final boolean isElementFoundInt(String zoneName, String element,
                                      int waitTimeOut, boolean isMarkClicked) {
        RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
        boolean allowSearch = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (allowSearch) {
            int flags = 0;
            if (isMarkClicked) {
                // Flag bit 1 marks the click and bit 2 asks for nclick. The "nclick:" prefix is
                // honoured only for WEB recognition; for other methods it stays part of the
                // element name.
                flags |= 1;
            }
            if (element != null && element.toLowerCase().startsWith("nclick:")) {
                if (recognitionMethod.equals(RecognitionMethod.WEB)) {
                    flags |= 2;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
            }
            zoneName = checkEmptyZoneName(zoneName);
            getSt().setFoundElement(waitForElementInt(zoneName, element,
                    waitTimeOut, 3000, getWindow(),
                    recognitionMethod, flags, null, textColor, null));
            getSt().setStatus(true);
            // Status is true whenever the search ran, found or not. isFound carries the answer.
            return getSt().getFoundElement() != null; // pos not null return true
       }
       return false;
    }

    public Map<String, ?> isElementFound(String zoneName, String element, int waitTimeOut) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Check if '" + element + "' is found in zone '" + zoneName + "' index " + waitTimeOut );
        try {
            getSt().setStatus(false);
            getSt().setFound(isElementFoundInt(zoneName, element, waitTimeOut, true));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Error in finding element: " + element, DEFAULT_BUILD_RESPONSE);
        }
        // zoneName is dereferenced here, so a null zone throws NullPointerException outside the
        // try block.
        if (zoneName.equals("WEB") && getSt().isFound()) {
            return buildResponse(INIT_OCR_PARAMS | SCROLL_TO_FIND_OPERATION | GET_MISSING_SCREEN);
        } else {
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<String, ?> isElementBlank(String zoneName, String element, int index, int threshold) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Check if '" + element + "' in zone '" + zoneName + "' index " + index + " is blank");
        try {
            checkStop();
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            getSt().setFoundElement(waitForElementInt(zoneName, element, index, 2000, getWindow(),
                    recognitionMethod, 0, null, textColor, null));
            // Wait 2 s before taking the screen, so the cropped image reflects a settled display.
            ThreadWaits.sleep(2000);
            getSt().setScreen(getScreen(false));
            if (getSt().getFoundElement() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(element, zoneName);
            } else {
                getSt().setStatus(true);
                // Threshold is clamped to 1..100. For example, 150 becomes 100 and 0 becomes 1.
                if (threshold > 100) {
                    threshold = 100;
                }
                if (threshold < 1) {
                    threshold = 1;
                }
                // The scale ratio is held as a string and parsed to 50 each call.
                String scaleRatio = "50";
                getSt().setFound(ImageUtils.isBlank(
                        ImageUtils.crop(getScreen(false).getImage(),
                                new Rectangle(getSt().getFoundElement().getPosition().x, getSt().getFoundElement().getPosition().y, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight())
                        ), threshold, Integer.parseInt(scaleRatio)));
                getSt().setText("Is Blank: " + getSt().isFound());
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Error in finding element: " + element, DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> isElementFound(String zoneName, String element) {
        return isElementFound(zoneName, element, 0);
    }

    public Map<String, ?> drag(String zoneName, String element, int index, int differenceX, int differenceY) {
        return drag(zoneName, element, index, differenceX, differenceY, 2000);
    }

    @Override
    public Map<String, ?> drag(String zoneName, String element, int index, int differenceX, int differenceY, int duration) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Drag '" + element +  "'" + (zoneName != null ? " in zone " + zoneName : "") + ", X offset: " + differenceX + ", Y offset: " + differenceY);
        try {
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setStatus(true);
                getSt().setFoundElement(waitForElementInt(zoneName, element, index, this.clickTimeout,
                        getWindow(), recognitionMethod, 0, null, textColor, null));
                if (getSt().getFoundElement() == null) {
                    getSt().setZone(zoneController.findInScreen(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element, zoneName);
                } else {
                    getSt().setDragStart(new Point(getSt().getFoundElement().getCenter().x,
                            getSt().getFoundElement().getCenter().y));
                    // The drag ends at the found center shifted by the given offsets. A center of
                    // (200,300) with offsets (50,-100) drags to (250,200).
                    getSt().setDragEnd(new Point(
                            getSt().getFoundElement().getCenter().x + differenceX,
                            getSt().getFoundElement().getCenter().y + differenceY));
                    DeviceDriver uiHandler = getUiHandler();
                    uiHandler.showDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
                    uiHandler.drag(getDragStartDelay(), getSt().getFoundElement().getCenter().x, getSt().getFoundElement().getCenter().y,
                            getSt().getFoundElement().getCenter().x + differenceX,
                            getSt().getFoundElement().getCenter().y + differenceY, duration);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to drag: '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    private void swipeOperation(Rectangle intersection, String direction, int swipeLength, long duration) {
        // The screen is captured even when the window never became active. The swipe itself is
        // skipped in that case and the status is left unchanged.
        boolean allowSearch = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (!allowSearch) {
            return;
        }
        getSt().setStatus(true);
        DeviceDriver uiHandler = getUiHandler();
        // With no computed line across the given area, fall back to the driver's directional
        // swipe. Otherwise show and perform a drag along that line.
        Optional<FiniteLine> finiteLine = getLineAcrossScreenByDirection(direction, intersection, swipeLength);
        if (!finiteLine.isPresent()) {
            winActiveWait(getSt());
            uiHandler.performGesture(direction, getAppTitle(), currentWindowId,
                    true, keySendDelay, keyToKeyDelay);
            return;
        }
        FiniteLine line = finiteLine.get();
        getSt().setDragStart(line.getStart());
        getSt().setDragEnd(line.getEnd());
        uiHandler.showDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
        uiHandler.drag(getDragStartDelay(), line.getStart().x, line.getStart().y, line.getEnd().x, line.getEnd().y, duration);
    }

    /**
     * Builds a line across the given window for a swipe. The line starts `space` pixels in from
     * one edge and ends 10 pixels from the opposite edge. Returns empty for an unknown direction.
     * The window is clipped to the screen in place, so the caller's Rectangle is changed.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle window, int space) {
        final com.torlelin.image.DeviceDriver uiHandler = getUiHandler();
        // On WPDeviceImpl the bottom inset is kept out of the usable height, so vertical swipes
        // never end on that strip. Other drivers use 0.
        final int az = uiHandler instanceof WPDeviceImpl ? ((WPDeviceImpl) uiHandler).getBottomInset()
                : 0;
        Rectangle screen = getWindow();

        // A negative origin is moved to 0 and the width shrinks by the part that was off screen.
        // For example, x=-20, width=300 becomes x=0, width=280.
        if (window.x < 0) {
            int ammount = window.x;
            window.x = 0;
            window.width -= ammount;
        }
        if (window.y < 0) {
            int ammount = window.y;
            window.y = 0;
            window.height -= ammount;
        }
        if (window.x + window.width > screen.width) {
            window.width = screen.width - window.x;
        }
        // The bottom edge is clipped to the screen height minus the inset. For example, screen
        // height 800 with inset 40 caps window.y+height at 760.
        if (window.y + window.height > screen.height - az) {
            window.height = screen.height - az - window.y;
        }

        int startX = 0, startY = 0, endX = 0, endY = 0;

        // Coordinates here are relative to the window and are shifted by window.x/y when the line
        // is built. "right" starts near the right edge and ends at x=10, so the content moves
        // toward the left side.
        if ("right".equalsIgnoreCase(direction)) {
            startX = window.width - 1 - space;
            startY = window.height / 2;
            endX = 10;
            endY = startY;
        } else if ("left".equalsIgnoreCase(direction)) {
            startX = space;
            startY = window.height / 2;
            endX = window.width - 10;
            endY = startY;
        } else if ("up".equalsIgnoreCase(direction)) {
            startX = window.width / 2;
            startY = space;
            endX = startX;
            // The end point is kept 10 pixels above the inset strip. For "down", the end is 10
            // pixels below the top plus the inset.
            endY = window.height - 10 - az;
        } else if ("down".equalsIgnoreCase(direction)) {
            startX = window.width / 2;
            startY = window.height - 1 - space;
            endX = startX;
            endY = 10 + az;
        } else {
            return Optional.empty();
        }

        return Optional.of(
                FiniteLine.builder()
                        .setStartX(window.x + startX)
                        .setStartY(window.y + startY)
                        .setEndX(window.x + endX)
                        .setEndY(window.y + endY)
                        .build()
        );
    }
    public Map<String, ?> swipe(String direction, int space) {
        return swipe(direction, space, 1000);
    }

    @Override
    public Map<String, ?> swipe(String direction, int space, int duration) {
        checkStop();
        setCommandLogLine(getSt(), "Swipe '" + direction + "'");
        try {
            swipeOperation(getWindow(), direction, space, duration);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }
        // The response flags are 1, 4 and, when images are posted, 2 (CHANGE_SCREEN_OPERATION).
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * The direction names the way the content should move. The finger gesture goes the opposite
     * way, so each branch swaps the direction before calling flickOperation. For example, "right"
     * starts at the right edge and flicks left.
     */
    @Override
    public Map<String, ?> flick(String direction, int space) {
        checkStop();
        setCommandLogLine(getSt(), "Flick '" + direction + "'");
        try {
            Rectangle window = getWindow();
            // The screen snapshot is taken whether or not the window became active. The gesture
            // itself runs only when winActiveWait returns true.
            boolean b = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (b) {
                Rectangle screen = getWindow();

                if (window.x < 0) {
                    int ammount = window.x;
                    window.x = 0;
                    window.width -= ammount;
                }
                if (window.y < 0) {
                    int ammount = window.y;
                    window.y = 0;
                    window.height -= ammount;
                }
                if (window.x + window.width > screen.width) {
                    window.width = screen.width - window.x;
                }
                // Unlike getLineAcrossScreenByDirection, no bottom inset is taken off here, so a
                // flick may reach the full screen height.
                if (window.y + window.height > screen.height) {
                    window.height = screen.height - window.y;
                }
                getSt().setStatus(true);
                int startX = 0, startY = 0;
                if ("right".equalsIgnoreCase(direction)) {
                    startX = window.width - 1 - space;
                    startY = window.height / 2;
                    direction = "left";
                } else if ("left".equalsIgnoreCase(direction)) {
                    startX = space;
                    startY = window.height / 2;
                    direction = "right";
                } else if ("up".equalsIgnoreCase(direction)) {
                    startX = window.width / 2;
                    startY = space;
                    direction = "down";
                } else if ("down".equalsIgnoreCase(direction)) {
                    startX = window.width / 2;
                    startY = window.height - 1 - space;
                    direction = "up";
                } else {
                    // Any text that is not one of the four directions is sent as keys to the
                    // application window. The command still reports success.
                    winActiveWait(getSt());
                    getUiHandler().performGesture(direction, getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
                    return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
                }

                flickOperation(window, startX, startY, direction);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick '" + direction + "'");
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    public Map<String, ?> flickCoordinate(int x, int y, String direction) {
        checkStop();
        setCommandLogLine(getSt(), "Flick '" + direction + "'" + " from " + "(" + x + ", " + y + ")");
        try {
            Rectangle window = getWindow();

            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
                flickOperation(window, x, y, direction);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick from point " + x + ", " +  y);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    public Map<String, ?> flickElement(String zone, String element, int offset, String direction) {
        checkStop();
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Flick element" + zone + ":" + element
                    + "[" + offset + "], direction: '" + direction + "'");
            RecognitionMethod recMethod = checkZoneAndElement(zone, element);
            Rectangle screen = getWindow();

            if (winActiveWait(getSt())) {
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, offset, clickTimeout, getWindow(),
                                recMethod, 0, null, textColor, null));
                getSt().setStatus(true);

                if (getSt().getRegion() == null) {
                    getSt().setRegion(zoneController.findInScreen(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                } else {
                    // The flick starts from the centre of the found region. The bounds are the
                    // window read before the wait, not after it.
                    flickOperation(screen,
                            getSt().getRegion().getPosition().x + getSt().getRegion().getWidth() / 2,
                            getSt().getRegion().getPosition().y + getSt().getRegion().getHeight() / 2,
                            direction);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick element '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * startX/startY are checked against screen.x/y on the low side but against width/height on the
     * high side. The end point is fixed at 10 pixels from the edge in the given direction. Any
     * direction other than the four throws a user-input InternalException. An out-of-range start
     * only sets an error status and does not throw.
     */
    private void flickOperation(Rectangle screen, int startX, int startY, String direction) {
        if (startX > (screen.width) || startY > (screen.height) || startX < screen.x
                || startY < screen.y) {
            getSt().setStatus(false);
            buildErrorMessage("Cannot flick from point x: " + startX + " y: " + startY
                    + ". Outside screen limits.");
        } else {
            int endX = 0;
            int endY = 0;
            if ("right".equalsIgnoreCase(direction)) {
                endX = screen.width - 10;
                endY = startY;
            } else if ("left".equalsIgnoreCase(direction)) {
                endX = 10;
                endY = startY;
            } else if ("up".equalsIgnoreCase(direction)) {
                endX = startX;
                endY = 10;
            } else if ("down".equalsIgnoreCase(direction)) {
                endX = startX;
                endY = screen.height - 10;
            } else {
                throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
            }

            getSt().setStartPoint(new Point(startX, startY));
            getSt().setEndPoint(new Point(endX, endY));

            DeviceDriver dev = getUiHandler();
            dev.showGesture(getSt().getStartPoint(), getSt().getEndPoint(), false, false);

            // The trailing 5 is passed through to the driver unchanged.
            dev.flick(startX, startY, endX, endY, 5);
        }
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, String zoneName, String element, int maxOffsetToElement, int maxRetries, boolean click) {
        return swipeWhileNotFound(direction, space, 1000, zoneName, element, maxOffsetToElement, maxRetries, click);
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, int duration, String zoneName, String element, int maxOffsetToElement, int maxRetries, boolean click) {
        return swipeWhileNotFound(direction, space, duration, zoneName, element, 0, maxOffsetToElement, maxRetries, click);
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click) {
        checkStop();
        log.debug("swipeWhileNotFound: d=" + direction + ", o="
                + space + ", t=" + duration + ", z=" + zoneName + ", e="
                + element + ", dl=" + maxOffsetToElement + ", r=" + maxRetries + ", c=" + click);
        String cZone = null;
        String cElement = null;
        // A direction such as "up:someElement" means "swipe inside this native container". The
        // text after the first ':' becomes the container element, and the zone is forced to
        // "NATIVE".
        int index = direction.indexOf(':');
        if (index >= 0) {
            cElement = direction.substring(index + 1);
            cZone = "NATIVE";
            direction = direction.substring(0, index);
        }

        return swipeWhileNotFoundInt(cZone, cElement, direction, space, duration, zoneName, element, offset, maxOffsetToElement, maxRetries, click, new WindowSwipeCheck(this));
    }

    public Map<String, ?> elementSwipeWhileNotFound(String containerZone, String containerElement, String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click) {
        checkStop();
        log.debug("elementSwipeWhileNotFound: cz=" + containerZone
                + "ce" + containerElement + "d="
                + direction
                + ", o=" + space + ", t=" + duration + ", z=" + zoneName + ", e="
                + element + ", dl=" + maxOffsetToElement + ", r=" + maxRetries + ", c=" + click);
        // Update full containment before any operation regarding the element recognition api
        if (partiallyContained) {
            ElementFinder.getInstance().setFullContainment(false);
        } else {
            ElementFinder.getInstance().setFullContainment(true);
        }

        // Use a drag start delay of at least 1 during the search, then restore it
        int originalValue = getDragStartDelay();
        // Only delays of 0 or less are raised to 1 and later put back. A positive delay is left as
        // it is.
        if (originalValue <= 0) {
            setDragStartDelay(1);
        }
        // If swipeWhileNotFoundInt threw, the delay and the containment setting would not be
        // restored. It currently turns exceptions into a response instead of throwing.
        Map<String, ?> swipeWhileNotFound = swipeWhileNotFoundInt(containerZone, containerElement, direction, space, duration, zoneName, element, offset, maxOffsetToElement, maxRetries, click, new ElementSwipeCheck(this));
        if (originalValue <= 0) {
            setDragStartDelay(originalValue);
        }
        // Restore Full containment value back to default.
        ElementFinder.getInstance().setFullContainment(true);

        return swipeWhileNotFound;
    }

    /**
     * The loop runs maxRetries+1 times, with a check before each swipe and no swipe after the last
     * check. With maxRetries=0 it makes a single check and never swipes. When a container is
     * given, both the search area and the swipe are limited to the container's bounds. If the
     * container is not found, the method fails.
     */
    private Map<String, ?> swipeWhileNotFoundInt(String containerZone, String containerElement, String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click, SwipeFoundCheck c) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Swipe to find " + element);
            getSt().setFound(false);
            RecognitionMethod recMethod = checkZoneAndElement(zoneName, element);
            Rectangle w = getWindow();
            if (containerElement != null) {
                RecognitionMethod containerRecMethod = checkZoneAndElement(containerZone, containerElement);
                getSt().setRegion(
                        waitForElementInt(containerZone, containerElement, 0, clickTimeout, w,
                                containerRecMethod, 0, null, null, null));
                if (getSt().getRegion() == null) {
                    throw new InternalException(null, "Failed to identify container: " + containerZone + ':' + containerElement, InternalException.ELEMENT_IDENTIFICATION);
                }
                w = new Rectangle(getSt().getRegion().getPosition().x, getSt().getRegion().getPosition().y, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
            }
            boolean watchCentered = false;
            com.torlelin.image.DeviceDriver dev = getUiHandler();
            for (int i = 0; i <= maxRetries; i++) {
                checkStop();
                if (c.isFound(zoneName, element, offset, w)) {
                    getSt().setFound(true);
                    // On a watch, the first time the element is found it may be dragged to the
                    // centre of its RecyclerView. The loop then runs again, using up one retry, so
                    // the check is repeated on the moved screen. The click happens only on a later
                    // match, or right away if no centring was needed.
                    if (((Device) dev).getDeviceInfo().getCategory() == DeviceCategory.WATCH && !watchCentered && swipeWatchElementToCenter()) {
                        watchCentered = true;
                    } else {
                        if (click) {
                            boolean nclick = false;
                            boolean rightClick = false;
                            // The "nclick:" and "rclick:" prefixes are matched without regard to
                            // case and removed before the second lookup. The two are exclusive,
                            // and nclick is checked first.
                            if (element != null && element.toLowerCase()
                                    .startsWith("nclick:")) {
                                nclick = true;
                                element = element.substring("nclick:".length());
                                log.debug("Will use nclick");
                            } else {
                                if (element != null && element.toLowerCase()
                                        .startsWith("rclick:")) {
                                    rightClick = true;
                                    element = element.substring("rclick:".length());
                                    log.debug("Will use rclick");
                                }
                            }


                            boolean fullContainment = false;
                            if (nclick && recMethod.equals(RecognitionMethod.WEB)) {
                                fullContainment = true;
                            }

                            if (recMethod != RecognitionMethod.NATIVE) {
                                // Wait 100 millis before locating the element again
                                ThreadWaits.sleep(100);
                                // The timeout is 0, so this is a single fresh lookup. If it fails,
                                // the region found earlier is kept and clicked.
                                ImageRegion reg = waitForElementInt(zoneName, element, offset, 0, getWindow(), recMethod,
                                        fullContainment ? 2 : 0, null, textColor, null);

                                if (reg != null) {
                                    getSt().setRegion(reg);
                                } else {
                                    log.debug("After wait element disapear");

                                }
                            }

                            // in case cursor gets outside the application window
                            if (getSt().getRegion().getCorner().x < 0) {
                                log.debug("Change x=0");
                                getSt().getRegion().getCorner().x = 0;
                            }
                            int width = this.appWidth;
                            int height = this.appHeight;
                            if (getSt().getRegion().getCorner().x >= width) {
                                getSt().getRegion().getCorner().x = width - 1;
                                log.debug("Change x=" + getSt().getRegion().getCorner().x);
                            }

                            if (getSt().getRegion().getCorner().y < 0) {
                                log.debug("Change y=0");
                                getSt().getRegion().getCorner().y = 0;
                            }
                            if (getSt().getRegion().getCorner().y >= height) {
                                getSt().getRegion().getCorner().y = height - 1;
                                log.debug("Change y=" + getSt().getRegion().getCorner().y);
                            }
                            if (recMethod == RecognitionMethod.WEB) {
                                if (dev.isNativeClickOnWeb()) {
                                    nclick = true;
                                }
                            }

                            // A right click always goes through internalClick, even when the
                            // element supports a direct click.
                            if ((dev.isElementClickSupported() || nclick) && getSt().getRegion().getElement() != null && !rightClick) {
                                getSt().getRegion().getElement().click();
                            } else {
                                internalClick(false, rightClick, 0, 0, false, 1, defaultClickDownTime);
                            }
                        }
                        getSt().setStatus(true);
                        break;
                    }
                } else if (i < maxRetries) {
                    swipeOperation(w, direction, space, duration);
                    // Delay when the handler is a DeviceController or the element is not native
                    if ((dev instanceof DeviceController || recMethod != RecognitionMethod.NATIVE)) {
                        // maxOffsetToElement is used here as a sleep time in milliseconds after
                        // each swipe, not as a distance.
                        ThreadWaits.sleep(maxOffsetToElement);
                    }
                }
            }

            setStatusTextFound(getSt());

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in element search '" + element + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | SCROLL_TO_FIND_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * This walks up from the searched element to the nearest RecyclerView ancestor. If there is
     * none, it uses the topmost ancestor. The element's centre Y is clamped to the screen, and the
     * element is then dragged to that parent's centre. It returns true only when the drag was more
     * than 10 pixels, that is, when it changed the screen.
     */
    private boolean swipeWatchElementToCenter() {
        DeviceDriver dev = getUiHandler();
        if (((Device) dev).getDeviceInfo().getCategory() == DeviceCategory.WATCH) {
            boolean found = false;
            DumpNode element = getSt().getSearchElement();
            DumpNode parent = element;
            while (!found && parent.getParent() != null) {
                parent = parent.getParent();
                String className = parent.getPropertyValue("class");
                if ("android.support.v7.widget.RecyclerView".equals(className)) {
                    found = true;
                }

            }

            int yCenter = (int) getSt().getSearchElement().getScreenBounds().getCenterY();
            int height = dev.getScreenSize().height;

            // A negative centre becomes 1, and a centre past the bottom becomes height-1.
            if (yCenter < 0) {
                yCenter = 1;
            }
            if (yCenter > height) {
                yCenter = height - 1;
            }

            int x = (int) parent.getScreenBounds().getCenterX();
            int start = (int) parent.getScreenBounds().getCenterY();

            if (Math.abs(start - yCenter) > 10) {
                dev.drag(getDragStartDelay(), x, yCenter, x, start, 1500L);
                ThreadWaits.sleep(2000);
                return true;
            }
            return false;
        }

        return false;
    }

    public Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2) {
        // When called this way, the default click-down time of 100 ms is used as the drag
        // duration.
        return dragCoordinates(x1, y1, x2, y2, defaultClickDownTime);
    }

    @Override
    public Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2, int duration) {
        setCommandLogLine(getSt(), "Drag from: X1: " + x1 + ", Y1: " + y1 + ", to X2: "
                + x2 + ", Y2: " + y2);
        try {
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);
            getSt().setStartPoint(new Point(x1, y1));
            getSt().setEndPoint(new Point(x2, y2));
            DeviceDriver deviceController = getUiHandler();
            deviceController.showGesture(getSt().getStartPoint(), getSt().getEndPoint(), false, false);
            deviceController.drag(getDragStartDelay(), x1, y1, x2, y2, duration);

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to perform coordinate drag");
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }


    public Map<String, ?> dragDrop(String zoneName, String objectToDrag, int offsetToObjectToDrag, String objectToDropOn, int offsetToObjectToDropOn) {
        return dragDrop(zoneName, objectToDrag, offsetToObjectToDrag, objectToDropOn, offsetToObjectToDropOn, defaultClickDownTime);
    }

    @Override
    public Map<String, ?> dragDrop(String zoneName, String element1, int offset1, String element2, int offset2, int duration) {
        element1 = modifyElementNameIfNeeded(element1);
        setCommandLogLine(getSt(), "Drag '" + element1 + "' and drop it on '" + element2
                + "'");
        try {
            RecognitionMethod srcRecMethod = checkZoneAndElement(zoneName, element1);
            RecognitionMethod dstRecMethod = checkZoneAndElement(zoneName, element2);
            // Both elements are checked before anything is located. The drop target is looked up
            // only after the source is found. On failure the region is set to the whole zone, for
            // the report.
            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                ImageRegion element = null;
                // first locate the element to drag
                getSt().setStatus(true);
                getSt().setRegion(
                        waitForElementInt(zoneName, element1, offset1, clickTimeout,
                                getWindow(), srcRecMethod, 0, null, textColor, null));
                if (getSt().getRegion() == null) {
                    getSt().setRegion(zoneController.findInScreen(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element1, zoneName);
                } else {
                    element = getSt().getRegion();
                    getSt().setRegion(
                            waitForElementInt(zoneName, element2, offset2, clickTimeout,
                                    getWindow(), dstRecMethod, 0, null, secondTextColor, null));
                    if (getSt().getRegion() == null) {
                        getSt().setRegion(zoneController.findInScreen(zoneName, getWindow()));
                        getSt().setStatus(false);
                        buildElementNotIdentifiedErrorMessage(element2, zoneName);
                    } else {
                        getSt().setStartPoint(new Point(element.getCorner().x, element.getCorner().y));
                        getSt().setEndPoint(new Point(getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y));

                        com.torlelin.image.DeviceDriver dev = getUiHandler();
                        dev.showGesture(getSt().getStartPoint(), getSt().getEndPoint(),
                                false, false);
                        dev.drag(getDragStartDelay(), element.getCorner().x, element.getCorner().y,
                                getSt().getRegion().getCorner().x, getSt().getRegion().getCorner().y, duration);
                    }
                }
            }

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to drag: '" + element1
                    + "' and drop it at '" + element2 + "'", DEFAULT_BUILD_RESPONSE);
        }
        return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
    }

    /**
     * A command that starts with a quote runs up to the closing quote, and the rest, trimmed,
     * becomes the arguments. With no closing quote, everything after the opening quote is the
     * command and there are no arguments. Otherwise the command is split at the first space. The
     * arguments are null when there are none.
     */
    public Map<String, ?> run(String commandLine) {
        commandLine = commandLine.trim();
        setCommandLogLine(getSt(), "Run '" + commandLine + "'");
        getSt().setStatus(true);

        try {
            checkStop();
            String command = null;
            String cmdLine = null;
            if (commandLine.startsWith("\"")) {
                int i = commandLine.indexOf('"', 1);
                if (i < 0) {
                    command = commandLine.substring(1);
                } else {
                    command = commandLine.substring(1, i);
                    cmdLine = commandLine.substring(i + 1).trim();
                }
            } else {
                int i = commandLine.indexOf(' ');
                if (i >= 0) {
                    command = commandLine.substring(0, i).trim();
                    cmdLine = commandLine.substring(i + 1);
                } else {
                    command = commandLine;
                }
            }
            com.torlelin.image.DeviceDriver uiHandler = getUiHandler();
            getSt().setText(uiHandler.runCommand(command, cmdLine));
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in running '" + commandLine + "'");
        }
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }


    @Override
    public Map<String, ?> setNetworkConditions(String profileName) {
        // A duration of 0 is passed on unchanged. What 0 means is decided by
        // NetworkConditionsManager.
        return setNetworkConditions(profileName, 0);
    }

    public Map<String, ?> setNetworkConditions(String profileName, int amountOfTimeInMilliseconds) {
        try {
            checkStop();

            String logLine = "";
            // A blank profile name cancels the current profile, and the log line says so instead
            // of showing a duration.
            if (NetworkConditionsManager.isBlank(profileName)) {
                logLine = String.format("Cancel network condition profile");
            } else {
                logLine = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profileName, amountOfTimeInMilliseconds);
            }

            setCommandLogLine(getSt(), logLine);

            Device device = (Device) getUiHandler();
            NetworkConditionsManager.getInstance().setNetworkConditionsTimed(device, profileName, amountOfTimeInMilliseconds);
            getSt().setStatus(true);

            return buildResponse(DEFAULT_BUILD_RESPONSE);

        } catch (Throwable t) {
            // The status and message are set here because buildExceptionResponse is given null
            // instead of the Throwable.
            getSt().setStatus(false);
            getSt().setErrorMessage(t.getMessage());

            return buildExceptionResponse(null, t.getMessage());
        }
    }


    public Map<String, ?> isTextFound(String zone, String textToFind, boolean ignoreCase) {
        // This line is logged before getText runs, so it shows the text from the previous
        // command's state.
        setCommandLogLine(getSt(), "Check if the text: '" + getSt().getText() + "' is found in zone: " + zone + ", ignore case: " + ignoreCase);
        getText(zone);
        if (ignoreCase && getSt().isStatus() && getSt().getText() != null) {
            textToFind = textToFind.toLowerCase();
            getSt().setText(getSt().getText().toLowerCase());
        }
        // Found only when the read succeeded, the text is non-null and it contains textToFind.
        // With ignoreCase, both sides were lowered first, so "OK" is found in "ok done".
        getSt().setFound(getSt().isStatus() && getSt().getText() != null && getSt().getText().contains(textToFind));
        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> textFilter(String textColor, int sensitivity) {
        setCommandLogLine(getSt(), "Set OCR text filter to color: " + textColor + ", sensitivity: " + sensitivity);
        getSt().setStatus(true);
        // The response is built before the fields change, so it cannot reflect the new filter.
        Map<String, ?> map = buildResponse(GET_MISSING_SCREEN);
        // A value of the form "first,second" sets the two filter colors separately
        if (textColor != null && textColor.split(",").length == 2) {
            this.textColor = textColor.split(",")[0];
            secondTextColor = textColor.split(",")[1];
        } else {
            this.textColor = textColor;
            secondTextColor = textColor;
        }
        this.sensitivity = sensitivity;
        return map;
    }

    public Map<String, ?> setOcrTrainingFilePath(String path) {
        setCommandLogLine(getSt(), "Set OCR training file path to : " + path);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(GET_MISSING_SCREEN);
        // Null, empty and the literal "null" all clear the path.
        if (path == null || path.isEmpty() || path.equals("null"))
            path = null;
        this.ocrTrainingPath = path;
        return map;
    }

    public Map<String, ?> setInKeyDelay(int delay) {
        setCommandLogLine(getSt(), "Set the delay between key down and key up " + delay);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(DEFAULT_BUILD_RESPONSE);
        keySendDelay = delay;
        return map;
    }

    /**
     * Never throws: a failure from setPropertyInt, including runtime exceptions such as
     * NumberFormatException, is returned as a failed response. noSwipe is true here, so the prior
     * value is recorded.
     */
    public Map<String, ?> setProperty(String propertyName, String value) {
        CommandResult2 res = new CommandResult2();
        disableSt();
        try {
            setPropertyInt(res, propertyName, value, true);
        } catch (Throwable exception) {
            res.setStatus(false);
            return buildExceptionResponseWithSt(res, exception, "Failed to set '" + propertyName + "' to '" + value + "'");
        }
        res.setStatus(true);
        return buildResponseWithSt(res, DEFAULT_BUILD_RESPONSE);
    }

    /**
     * Applies one device or session property by name, matching case-insensitively except for
     * CHROME_LOAD_TIMEOUT, which uses equals. When noSwipe is true, the value held before the
     * change is read first so it can be recorded afterwards. An unknown key, or a value that fails
     * to parse, throws InternalException with USER_INPUT_ERROR; a null handler only logs and
     * returns.
     */
    final void setPropertyInt(CommandResult2 res, String propertyName, String value, boolean noSwipe) {
        setCommandLogLine(res, "Set property " + propertyName + " to: " + value);
        // Stays null unless a branch reads the prior value, and a null value is never recorded.
        String currentValue = null;
        DeviceDriver uiHandler = getUiHandler();
        if (uiHandler == null) {
            log.warn("Can not set property " + propertyName + ", can not get device.");
            return;
        }
        if (propertyName.equalsIgnoreCase("adb.port.forward")) {
            // The prior value is read before forwarding, so it holds the port in use before this
            // call.
            if (noSwipe) {
                currentValue = String.valueOf(AdbManager.getInstance().getAdbHubPort());
            }
            // A non-numeric value throws NumberFormatException here rather than InternalException;
            // setProperty still catches it as a Throwable.
            int port = Integer.parseInt(value);
            AdbManager.getInstance().forwardAdbPorts(port);
        } else if (DeviceSetting.CHROME_LOAD_TIMEOUT.equals(propertyName)) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getChromeLoadTimeout());
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative timeouts are clamped to 0, so "-5" is applied as 0.
            if (previousValue < 0) {
                log.warn("Invalid chrome tab loading timeout, timeout is set to 0.");
                previousValue = 0;
            }
            try {
                ((Device) uiHandler).setChromeLoadTimeout(previousValue);
            } catch (Exception e) {
                throw new InternalException(e, "The key " + propertyName + " is supported only for Android devices ",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("screen.quality")) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getDisplayCount());
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // The value is clamped into 1..100: "0" becomes 1 and "250" becomes 100.
            if (previousValue <= 0) {
                log.warn("change quality parameter from " + previousValue + " to 1.");
                previousValue = 1;
            } else if (previousValue > 100) {
                log.warn("change quality parameter from " + previousValue + " to 100.");
                previousValue = 100;
            }
            uiHandler.setBrightness(previousValue);

        } else if (propertyName.equalsIgnoreCase("screen.refresh")) {
            int previousValue = -1;
            if (noSwipe) {
                // The ExtendedDeviceController check comes before DeviceController, so a handler
                // matching both reads the IOS rate.
                if (uiHandler instanceof ExtendedDeviceController) {
                    currentValue = String.valueOf(DeviceSetting.IMAGE_RATE_IOS.getIntFor(((Device) uiHandler).getDeviceInfo()));
                } else if (uiHandler instanceof DeviceController) {
                    currentValue = String.valueOf(DeviceSetting.IMAGE_RATE_OTHER.getIntFor(((Device) uiHandler).getDeviceInfo()));
                } else {
                    currentValue = ((Device) uiHandler).getDeviceProperty("image.rate");
                }
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Negative rates are clamped to 0.
            if (previousValue < 0) {
                log.warn("change quality parameter from " + previousValue + " to 0.");
                previousValue = 0;
            }
            uiHandler.setOrientation(previousValue);
        } else if (propertyName.equalsIgnoreCase("window.size")) {
            int previousValue = -1;
            if (noSwipe) {
                currentValue = String.valueOf(DeviceSetting.WINDOW_SIZE.getIntFor(((Device) uiHandler).getDeviceInfo()));
            }
            try {
                previousValue = Integer.parseInt(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be integer",
                        InternalException.USER_INPUT_ERROR);
            }
            // Every negative value collapses to -1, so "-7" is applied as -1.
            if (previousValue < 0) {
                log.warn("change windowSize parameter from " + previousValue + " to -1");
                previousValue = -1;
            }
            uiHandler.setVolume(previousValue);
        } else if (propertyName.equalsIgnoreCase("elementSwipe.partialAppearance")) {
            if (noSwipe) {
                currentValue = String.valueOf(partiallyContained);
            }

            // Boolean.parseBoolean does not throw, so any text other than "true" in any case
            // yields false and this catch is never reached.
            try {
                partiallyContained = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("assert.element.idle")) {
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).isSupported());
            }
            boolean previousValue = false;
            // Boolean.parseBoolean never throws; "yes" or "1" silently become false.
            try {
                previousValue = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) uiHandler).setMuted(previousValue);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for Android devices",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("android.swipeWithFlick")) {
            if (noSwipe) {
                currentValue = "false";
            }
            boolean previousValue = false;
            try {
                previousValue = Boolean.parseBoolean(value);
            } catch (Exception e) {
                log.warn(e.getMessage());
                throw new InternalException(null, "The " + propertyName + " value must be Boolean(\"true\"\\\"false\")",
                        InternalException.USER_INPUT_ERROR);
            }
            uiHandler.setWifi(previousValue);
        } else if (propertyName.equalsIgnoreCase("WPDevice.nonInstrumented.objects")) {
            if (!(uiHandler instanceof com.torlelin.image.agent.wp.WPDeviceImpl)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for WindowsPhone devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = ((com.torlelin.image.agent.wp.WPDeviceImpl) uiHandler).getNonInstrumentedObjects();
                }
                ((com.torlelin.image.agent.wp.WPDeviceImpl) uiHandler).setNonInstrumentedObjects(value);
            }
        } else if (propertyName.equalsIgnoreCase("iosDevice.nonInstrumented")) {
            if (!(uiHandler instanceof ExtendedDeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for ios devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = (((ExtendedDeviceController) uiHandler).isNonInstrumented() ? "enable" : "disable");
                }
                // Accepts only true/false or enable/disable in any case; anything else throws. A
                // null value throws NullPointerException inside getBooleanProperty.
                boolean previousValue = getBooleanProperty(value, "iosDevice.nonInstrumented");
                ((ExtendedDeviceController) uiHandler).setAutomated(previousValue);
            }
        } else if (propertyName.equalsIgnoreCase("android.native.nonInstrumented")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                if (noSwipe) {
                    currentValue = String.valueOf(((DeviceController) uiHandler).isNonInstrumented());
                }
                // The value is parsed before the online check, so a bad value is reported before
                // an unsupported device.
                boolean previousValue = getBooleanProperty(value, "android.native.nonInstrumented");
                // Throws when supportsUiAutomator is false, even for a well-formed value.
                if (!((DeviceController) uiHandler).supportsUiAutomator()) {
                    throw new InternalException(null, "The key " + propertyName + " is supported only for " +
                            "android devices version 4.1 and higher",
                            InternalException.USER_INPUT_ERROR);
                }
                ((DeviceController) uiHandler).setNonInstrumented(previousValue);
            }
        } else if (propertyName.equalsIgnoreCase("clicks.time.gap")) {
            if (noSwipe) {
                currentValue = String.valueOf(((Device) uiHandler).getUptime());
            }
            long previousValue = 0;
            try {
                // Any non-long text, including null, becomes the "Illegal time value" error.
                previousValue = Long.parseLong(value);
            } catch (Exception e) {
                throw new InternalException(null, "Illegal time value", InternalException.USER_INPUT_ERROR);
            }
            try {
                ((Device) uiHandler).setTimeout(previousValue);
            } catch (Exception e) {
                throw new InternalException(null, "The key " + propertyName + " is not supported for the selected device",
                        InternalException.USER_INPUT_ERROR);
            }
        } else if (propertyName.equalsIgnoreCase("hybridClick")) {
            if (noSwipe) {
                currentValue = String.valueOf(hybridClick);
            }
            hybridClick = getBooleanProperty(value, "hybridClick");
        } else if (propertyName.equalsIgnoreCase("screen.latency")) {
            if (noSwipe) {
                currentValue = String.valueOf(uiHandler.getBatteryLevel());
            }
            // A non-numeric value throws NumberFormatException, which only setProperty's Throwable
            // catch turns into a failed response.
            uiHandler.setBattery(Integer.parseInt(value));
        } else if (propertyName.equalsIgnoreCase("report.image.width")) {
            if (noSwipe) {
                currentValue = String.valueOf(reportImageWidth);
            }

            // Negative widths fall back to the 400 default; 0 is kept as is.
            reportImageWidth = Integer.parseInt(value);
            if (reportImageWidth < 0) {
                reportImageWidth = 400;
            }
        } else if (propertyName.equalsIgnoreCase("on.device.xpath")) {
            if (noSwipe) {
                currentValue = String.valueOf(onDeviceXPath);
            }

            // Only "true", in any case, enables this; every other value, including null, disables
            // it.
            onDeviceXPath = "true".equalsIgnoreCase(value);

        } else if (propertyName.equalsIgnoreCase("ignore.ocr.recommendation")) {
            if (noSwipe) {
                currentValue = String.valueOf(ignoreOcrRecommendation);
            }
            ignoreOcrRecommendation = "true".equalsIgnoreCase(value);
        } else if (propertyName.equalsIgnoreCase("ios.elementsendtext.action.fire")) {
            if (noSwipe) {
                currentValue = String.valueOf(elementSendTextWithBackSpaceBefore);
            }

            elementSendTextWithBackSpaceBefore = "true".equalsIgnoreCase(value);

        } else if (propertyName.equalsIgnoreCase("ios.atomic.sendText")) {
            if (uiHandler instanceof IosAgentListener) {
                if (noSwipe) {
                    currentValue = String.valueOf(((IosAgentListener) uiHandler).isPaused());
                }
                boolean atomicSendTextEnabled = StringHelper.toBoolean(value, false);
                ((IosAgentListener) uiHandler).setLandscapeLocked(atomicSendTextEnabled);
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("ios.native.nonInstrumented")) {
            if (uiHandler instanceof ExtendedDeviceController) {
                if (noSwipe) {
                    currentValue = "false";
                }

                boolean recordingEnabled = StringHelper.toBoolean(value, false);
                ((ExtendedDeviceController) uiHandler).setRecording(recordingEnabled);

            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("xcelement.type.include")) {
            if (uiHandler instanceof ExtendedDeviceController) {
                if (noSwipe) {
                    currentValue = "null";
                }
                // Null is passed on when the value is neither true nor false, and the warning is
                // logged only when noSwipe is true.
                Boolean t = null;

                if ("true".equalsIgnoreCase(value) ||
                        "false".equalsIgnoreCase(value)) {
                    t = Boolean.parseBoolean(value);

                } else if (noSwipe) {
                    log.warn("Got inavlid value, value is boolean but got: " + value + " will not use the value");
                }
                ((ExtendedDeviceController) uiHandler).setTrustEnabled(t);

            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("max.text.size")) {
            if (noSwipe) {
                currentValue = "255";
            }
            {
                ((Device) uiHandler).setMaxStringSize(Integer.valueOf(value));
            }
        } else if (propertyName.equalsIgnoreCase("ios.non-instrumented.dump.escape.attributes")) {
            if (uiHandler instanceof IosAgentListener) {
                // This prior value is read whether or not noSwipe is true, but it is recorded only
                // when noSwipe is true.
                currentValue = AppConfiguration.getInstance().getString(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES);
                try {
                    boolean value2 = StringHelper.toBoolean(value, false);
                    ((IosAgentListener) uiHandler).getInstrumentation().setEscapeDumpAttributes(value2);
                } catch (Exception e) {
                    // A failure here is only logged, and the property call still ends normally.
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("ios.non-instrumented.dump.parameters")) {
            if (uiHandler instanceof IosAgentListener) {
                try {
                    if (noSwipe) {
                        currentValue = AppConfiguration.getInstance().getString(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS);
                    }
                    ((IosAgentListener) uiHandler).setSerialNumber(StringHelper.getOrDefault(value, ""));
                } catch (Exception e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("android.instrumentation.security")) {
            if (uiHandler instanceof SecurityModeSettable) {
                if (noSwipe) {
                    currentValue = "smart";
                }
                ((SecurityModeSettable) uiHandler).setSecurityMode(value);
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("android.instrumentation.camera")) {
            if (uiHandler instanceof DeviceController) {
                if (noSwipe) {
                    currentValue = AppConfiguration.getInstance().getString(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA);
                }
                // After this is set, the camera support comes from this property rather than from
                // the application configuration.
                ignoreAppProp = true;
                supportCamera = getBooleanProperty(value, "android.instrumentation.camera");
            } else {
                log.warn("Property " + propertyName + "is ignored for device type " + uiHandler.getDeviceType());
            }
        } else if (propertyName.equalsIgnoreCase("js.max.string.size")) {
            // This prior value is read whether or not noSwipe is true.
            currentValue = String.valueOf(((Device) uiHandler).getMaxStringSize());
            {
                ((Device) uiHandler).setMaxStringSize(Integer.valueOf(value));
            }
        } else if (propertyName.equalsIgnoreCase("location.service.gps")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                boolean enabled = getBooleanProperty(value, "location.service.gps");
                ((DeviceController) uiHandler).setFeatureEnabled(LocationProvider.GPS, enabled);
            }
        } else if (propertyName.equalsIgnoreCase("location.service.network")) {
            if (!(uiHandler instanceof DeviceController)) {
                throw new InternalException(null, "The key " + propertyName + " is supported only for android devices",
                        InternalException.USER_INPUT_ERROR);
            } else {
                boolean enabled = getBooleanProperty(value, "location.service.network");
                ((DeviceController) uiHandler).setFeatureEnabled(LocationProvider.NETWORK, enabled);
            }
        } else if ("ios.auto.dismiss.alerts".equalsIgnoreCase(propertyName)) {
            // This check comes first, so an unsupported device throws before any prior value is
            // read.
            if (!(uiHandler instanceof com.torlelin.device.BaseIosDevice)) {
                throw new InternalException(null, "The key " + propertyName + " is only supported for iOS devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (noSwipe) {
                currentValue = "false";
            }
            ((Device) uiHandler).setPropertyValue(propertyName, value);
        } else if ("ios.auto.accept.alerts".equalsIgnoreCase(propertyName)) {
            if (!(uiHandler instanceof com.torlelin.device.BaseIosDevice)) {
                throw new InternalException(null, "The key " + propertyName + " is only supported for iOS devices",
                        InternalException.USER_INPUT_ERROR);
            }
            if (noSwipe) {
                currentValue = "false";
            }
            ((Device) uiHandler).setPropertyValue(propertyName, value);
        } else {
            // Any name not listed above is rejected as user input.
            throw new InternalException(null, "The key " + propertyName + " is not supported",
                    InternalException.USER_INPUT_ERROR);
        }
        // Record the previous value under the device's serial number
        if (noSwipe) {
            if (uiHandler instanceof Device && currentValue != null)
                storedProperties.addProperty(((Device) uiHandler).getDeviceInfo().getSerialNumber(), propertyName, currentValue);
        }
    }

    public Map<String, ?> setAuthenticationReply(String reply, int timeout) {
        CommandResult2 res = new CommandResult2();
        disableSt();
        try {
            ((Device) getUiHandler()).applyAuthResponse(MockAuthenticationResponse.valueOf(reply), timeout);
        } catch (IllegalArgumentException e) {
            res.setStatus(false);
            res.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(res, new InternalException(null, "Illegal argument: " + reply,
                    InternalException.USER_INPUT_ERROR), "Failed to set authentication reply");
        } catch (Throwable throwable) {
            res.setStatus(false);
            res.setMessage("setAuthenticationReply failed. See errorMessage for details.");
            return buildExceptionResponseWithSt(res, throwable, "Failed to set authentication reply");
        }
        res.setStatus(true);
        res.setMessage("Authentication reply is set to " + reply);
        return buildResponseWithSt(res, DEFAULT_BUILD_RESPONSE);
    }

    /**
     * Parses a strict flag, case-insensitive: "enable" or "true" gives true, "disable" or "false"
     * gives false, and anything else is logged and rejected.
     */
    private boolean getBooleanProperty(String value, String propertyName) {
        boolean res;
        if (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("true"))
            res = true;
        else if (value.equalsIgnoreCase("disable") || value.equalsIgnoreCase("false"))
            res = false;
        else {
            log.error("The value " + value + " is not supported for property " + propertyName);
            throw new InternalException(null, "The property '" + propertyName + "' can be set only to true/false or " +
                    "enable/disable.", InternalException.USER_INPUT_ERROR);
        }
        return res;
    }

    public Map<String, ?> setKeyToKeyDelay(int delay) {
        setCommandLogLine(getSt(), "Set the delay between 2 key type to: " + delay);
        getSt().setStatus(true);
        Map<String, ?> map = buildResponse(DEFAULT_BUILD_RESPONSE);
        keyToKeyDelay = delay;
        return map;
    }

    /**
     * Same as the seven-argument pressWhileNotFound with both extra int arguments set to 0.
     *
     * @see Controller#pressWhileNotFound(String, String, int, String, int, int, int)
     */
    public Map<String, ?> pressWhileNotFound(String locator, String text, String zone, int times, int interval) {
        return pressWhileNotFound(locator, text, 0, zone, 0, times, interval);
    }

    public Map<String, ?> pressWhileNotFound(String zone, String object, int searchTimeout, String untilObject, int waitTimeout, int timeout2, int gestureDelay) {
        boolean nativeClick = false;
        boolean hasWebView = false;
        untilObject = this.modifyElementNameIfNeeded(untilObject);
        this.setCommandLogLine(this.getSt(), "Press on: '" + object + "' while '" + untilObject + "' not found in zone: " + zone);
        try {
            RecognitionMethod clickRecognitionMethod = this.checkZoneAndElement(zone, object);
            RecognitionMethod untilRecognitionMethod = this.checkZoneAndElement(zone, untilObject);
            if (this.winActiveWait(this.getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // The loop ends on timeout, when the until-element is found, or when the click
                    // target is missing. Only a found until-element sets the status to true.
                    if (System.currentTimeMillis() - startTime > (long)timeout2) {
                        this.getSt().setStatus(false);
                        this.getSt().setErrorMessage("Timeout while waiting for element: '" + untilObject);
                        log.debug("Operation timeout");
                        break;
                    }
                    log.debug("Search for " + untilObject);
                    ImageRegion untilElement = this.waitForElementInt(zone, untilObject, waitTimeout, 500, this.getWindow(), untilRecognitionMethod, 0, null, this.textColor, null);
                    this.getSt().setFoundRegion(untilElement);
                    if (this.getSt().getFoundRegion() != null) {
                        log.debug("Find and quit " + untilObject);
                        this.getSt().setStatus(true);
                        break;
                    }
                    log.debug("Didn't find " + untilObject);
                    // The "nclick:" prefix (7 characters) is removed on the first pass. The flag
                    // stays set for later iterations, so the click method is chosen once per call.
                    if (object != null && object.toLowerCase().startsWith("nclick:")) {
                        nativeClick = true;
                        object = object.substring(7);
                        log.debug("Will use nclick");
                    }
                    if (nativeClick && clickRecognitionMethod.equals(RecognitionMethod.WEB)) {
                        hasWebView = true;
                    }
                    // When a native click targets a WEB element, the search is run with 2 in place
                    // of 0 for that argument.
                    ImageRegion clickElement = this.waitForElementInt(zone, object, searchTimeout, 500, this.getWindow(), clickRecognitionMethod, hasWebView ? 2 : 0, null, this.textColor, null);
                    if (clickElement == null) {
                        log.debug("Click element wasn't found " + object);
                        this.getSt().setStatus(false);
                        this.buildElementNotIdentifiedErrorMessage(object);
                        break;
                    }
                    // A swipe at the element's corner is used when there is no element handle, or
                    // when the UI handler is not ready and this is not a native click. Otherwise
                    // the element is clicked directly.
                    if (!this.getUiHandler().isReady() && !nativeClick || clickElement.getElement() == null) {
                        this.getUiHandler().performSwipe(this.getAppTitle(), this.currentWindowId, clickElement.getCorner().x, clickElement.getCorner().y, 1, false, this.defaultClickDownTime);
                    } else {
                        clickElement.getElement().click();
                    }
                    try {
                        // Interruption during the gesture delay is ignored, so the loop continues
                        // until one of its own exit conditions is met.
                        Thread.sleep(gestureDelay);
                    }
                    catch (InterruptedException interruptedException) {}
                }
            }
            return this.buildResponse(GET_MISSING_SCREEN | INIT_OCR_PARAMS);
        }
        catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to wait for: " + untilObject, GET_MISSING_SCREEN | INIT_OCR_PARAMS);
        }
    }

    public Map<String, ?> sendWhileNotFound(String item, String zone, String element, int millisInZone, int intervalMillis) {
        return this.sendWhileNotFound(item, zone, element, 0, millisInZone, intervalMillis);
    }

    public Map<String, ?> sendWhileNotFound(String item, String zone, String element, int instance, int millisInZone, int intervalMillis) {
        element = this.modifyElementNameIfNeeded(element);
        this.setCommandLogLine(this.getSt(), "Send: '" + item + "' while '" + element + "' not found in zone: " + zone);
        try {
            RecognitionMethod untilRecognitionMethod = this.checkZoneAndElement(zone, element);
            if (this.winActiveWait(this.getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    // checkStop is called each round so that a stop request can end the loop
                    // before the timeout.
                    this.checkStop();
                    if (System.currentTimeMillis() - startTime > (long)millisInZone) {
                        this.getSt().setStatus(false);
                        this.getSt().setErrorMessage("Timeout while waiting for element: '" + element);
                        break;
                    }
                    // intervalMillis is used both as the wait per search and as the sleep after
                    // each gesture, so one round can take about twice that.
                    ImageRegion untilElement = this.waitForElementInt(zone, element, instance, intervalMillis, this.getWindow(), untilRecognitionMethod, 0, null, this.textColor, null);
                    this.getSt().setFoundRegion(untilElement);
                    if (this.getSt().getFoundRegion() != null) {
                        this.getSt().setStatus(true);
                        break;
                    }
                    this.getUiHandler().performGesture(item, this.getAppTitle(), this.currentWindowId, false, this.keySendDelay, this.keyToKeyDelay);
                    ThreadWaits.sleep(intervalMillis);
                }
            }
            // A gesture may change the screen, so a screen-change flag is set in the normal
            // response. The error path leaves it out.
            return this.buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        }
        catch (Throwable t) {
            return this.buildExceptionResponse(t, "Failed to send: " + item + " while " + element + " not found", GET_MISSING_SCREEN | INIT_OCR_PARAMS);
        }
    }

    public Map<String, ?> sleep(int durationMillis) {
        this.setCommandLogLine(this.getSt(), "Sleep for: " + durationMillis + " milliseconds");
        try {
            // An interrupt only shortens the sleep. The command still captures the screen
            // afterwards and reports success.
            Thread.sleep(durationMillis);
        }
        catch (InterruptedException interruptedException) {
        }
        try {
            this.getSt().setScreen(this.getScreen(true));
        }
        catch (Exception e) {
        }
        this.getSt().setStatus(true);
        return this.buildResponse(GET_MISSING_SCREEN);
    }

    public Map<String, ?> startStepsGroup(String groupName) {
        // groupName must not be null. An empty name logs no quotes.
        this.setCommandLogLine(this.getSt(), "Start steps group " + (groupName.isEmpty() ? "" : "'" + groupName + "'"));
        this.getSt().setStatus(true);
        Map<String, Object> result = this.buildResponse(0);
        result.put("caption", groupName);
        return result;
    }

    public Map<String, ?> stopStepsGroup() {
        this.setCommandLogLine(this.getSt(), "Stop steps group");
        this.getSt().setStatus(true);
        return this.buildResponse(0);
    }

    public Map<String, ?> startTransaction(String transactionName) {
        if (transactionName == null || transactionName.trim().isEmpty()) {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
        this.setCommandLogLine(this.getSt(), String.format("Start transaction '%s'", transactionName));
        // Starting a transaction that has already started is ignored, and it keeps its first
        // start.
        if (!this.mTxManager.isStarted(transactionName)) {
            this.mTxManager.start(transactionName);
        }
        this.getSt().setStatus(true);
        Map<String, Object> result = this.buildResponse(0);
        result.put("name", transactionName);
        return result;
    }

    public Map<String, ?> endTransaction(String transactionName) {
        if (transactionName == null || transactionName.trim().isEmpty()) {
            throw new InternalException(null, "name argument is empty", InternalException.USER_INPUT_ERROR);
        }
        this.setCommandLogLine(this.getSt(), String.format("End transaction '%s'", transactionName));
        // Ending a transaction that was never started writes no file but still reports success.
        if (this.mTxManager.isStarted(transactionName)) {
            File metadataFile = reportCollector.createReportFile();
            this.mTxManager.stopAndSave(metadataFile, transactionName);
        }
        this.getSt().setStatus(true);
        return this.buildResponse(0);
    }

    private Map<String, Object> buildInternalExceptionResponse(CommandResult2 result, InternalException e, String message) {
        if (!(e instanceof StopException)) {
            ErrorLogger.getInstance().logError(e);
            result.setException(e);
            result.setStatus(false);
            // A message already set on the result is kept. The wrapper message is built only when
            // there is none. When that text is still null, the exception's own message is used.
            if (result.getErrorMessage() == null) {
                result.setErrorMessage(message + (e != null ? ". " + e.getMessage() : ""));
                if (e != null && e instanceof SeeTestInternalError) {
                    result.setErrorMessage(message + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null) {
                    result.setErrorMessage(message + ". " + e.getMessage() + ". " + e.getCause().getMessage());
                }
                if (result.getErrorMessage() == null) {
                    result.setErrorMessage(result.getException().getMessage());
                }
            }
        }
        return this.buildResponseWithSt(result, INIT_OCR_PARAMS | GET_MISSING_SCREEN);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String message) {
        return this.buildExceptionResponseWithSt(this.getSt(), e, message, INIT_OCR_PARAMS);
    }

    private Map<String, Object> buildExceptionResponse(Throwable e, String message, int flags) {
        return this.buildExceptionResponseWithSt(this.getSt(), e, message, flags);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandResult2 result, Throwable e, String message) {
        return this.buildExceptionResponseWithSt(result, e, message, INIT_OCR_PARAMS);
    }

    private Map<String, Object> buildExceptionResponseWithSt(CommandResult2 result, Throwable e, String message, int flags) {
        // The device counts as offline unless the exception is already a device-interaction
        // InternalException or verifyDeviceConnected reports the device as connected. In the
        // offline case "The device is offline" is appended to the message with no separator,
        // except for token shortage, and an InternalException is retagged as a device-interaction
        // cause.
        if (!(e instanceof InternalException && ((InternalException)e).getCauseId().equalsIgnoreCase(InternalException.DEVICE_INTERACTION) || this.verifyDeviceConnected(this.getAppTitle()))) {
            if (!(e instanceof NotEnoughTokensException)) {
                message = message + "The device is offline";
            }
            if (e instanceof InternalException) {
                ((InternalException)e).setCauseId(InternalException.DEVICE_INTERACTION);
            }
        }
        if (e instanceof InternalException) {
            return this.buildInternalExceptionResponse(result, (InternalException)e, message);
        }
        // An XPath listener hit is not a failure. It marks the controller as in recovery, sets the
        // status to true and records "type:xpath" so that the response carries "xpathFound".
        if (e instanceof XPathListenerException) {
            this.inRecovery = true;
            result.setStatus(true);
            result.setXPathFound(((XPathListenerException)e).listener.type + ":" + ((XPathListenerException)e).listener.xpath);
        } else if (!(e instanceof StopException)) {
            ErrorLogger.getInstance().logError(e);
            result.setException(e);
            result.setStatus(false);
            if (result.getErrorMessage() == null) {
                result.setErrorMessage(message + (e != null ? ": " + e.getMessage() : "."));
                if (e != null && e instanceof SeeTestInternalError) {
                    result.setErrorMessage(message + ". " + e.getMessage());
                } else if (e != null && e instanceof RuntimeException && e.getCause() != null && e.getCause().getMessage() != null) {
                    result.setErrorMessage(message + ". " + e.getCause().getMessage());
                }
            }
        }
        return this.buildResponseWithSt(result, flags);
    }

    private Map<String, Object> buildResponseFromCommandAction(BaseCommand action) {
        return this.buildResponseWithSt(action.getStatus(), action.getCommandId());
    }

    private Map<String, Object> buildResponse(int flags) {
        return this.buildResponseWithSt(this.getSt(), flags);
    }

    /**
     * Every command ends here. After the map is built, the current result is cleared
     * (setSt(null)), the key delays go back to -1 and, when bit 1 is set, the OCR settings are
     * dropped, so later calls start from defaults.
     */
    private Map<String, Object> buildResponseWithSt(CommandResult2 result, int flags) {
        // A scroll-to-find operation always counts as a screen change as well, so a result flagged
        // only with SCROLL_TO_FIND_OPERATION still takes the screen-change path.
        boolean scrollToFind = (flags & SCROLL_TO_FIND_OPERATION) != 0;
        boolean screenChanged = (flags & CHANGE_SCREEN_OPERATION) != 0 || scrollToFind;
        // 4: grab the screen before reporting, 16: always add the scene capture
        boolean useDirectRead = (flags & GET_MISSING_SCREEN) != 0;
        boolean useForceRead = (flags & GENERATE_IMAGE) != 0;
        HashMap<String, Object> resultsMap = new HashMap<String, Object>();
        DeviceDriver uiHandler = this.getUiHandler();
        for (Map.Entry<String, Object> entry : result.getExtras().entrySet()) {
            resultsMap.put(entry.getKey(), entry.getValue());
        }
        result.setLogLine(result.getErrorMessage());
        this.setStatusToLog(result);
        this.addTextArrayToResult(result, resultsMap);
        this.addMetaDataToResult(result, resultsMap);
        if (this.isShowImageInReport()) {
            this.setPreScreen(result, uiHandler, useDirectRead);
        }
        this.addMonitorsSummaryToResult(result, uiHandler);
        this.addLogToResult(result, resultsMap);
        this.setOCRParams(flags);
        this.keySendDelay = -1;
        this.keyToKeyDelay = -1;
        this.addErrorsToResult(result, resultsMap);
        this.addTextToResult(result, resultsMap);
        resultsMap.put("report", result.isReport());
        this.addClientReleasedToResult(resultsMap);
        this.addPositionStatesToResult(result, resultsMap);
        // Scene capture runs when steps are reported with images shown, or whenever flag 16 forces
        // it, even with no reporters.
        if (this.addStepsToReport && this.reporters != null && this.isShowImageInReport() || useForceRead) {
            this.addSceneCaptureToResult(result, flags, uiHandler, resultsMap, screenChanged, scrollToFind);
        }
        this.addWinTitleToResult(resultsMap, "WinTitle", this.appTitle);
        resultsMap.put("port", "N/A");
        resultsMap.put("clientID", this.clientID);
        resultsMap.put("product.version", LicenseManager3.getCurrentLicense().getProductVersion());
        this.addClientIDToResult(resultsMap);
        this.addXPathToResult(result, resultsMap);
        resultsMap.put("found", result.isFound());
        int stepIndex = -1;
        if (this.reporters != null && this.addStepsToReport) {
            // A result that explicitly sets "report" to false is left out of the reporters but is
            // still stored in reportCollector. With several reporters, "step.index" holds the
            // index returned by the last one.
            if (!resultsMap.containsKey("report") || Boolean.TRUE.equals(resultsMap.get("report"))) {
                for (ReportEntry reporter : this.reporters) {
                    reporter.setApplicationVersion(applicationVersion);
                    reporter.setApplicationPackage(applicationPackage);
                    stepIndex = reporter.addToReport(resultsMap, this.deviceGenericInfo, this.monitorStartTime, this.currentCommandParams);
                }
                resultsMap.put("step.index", stepIndex);
            }
            this.reportCollector.store(resultsMap);
        }
        // The screenshot's image resources are flushed once the map has been built, since the map
        // and the reports no longer read the pixels after this point.
        if (this.hasPreScreenImage(result)) {
            result.getScreen().getImage().flush();
        }
        // A seat on the current license is released after every response built while a non-empty
        // clientID is set.
        if (this.clientID != null && !this.clientID.isEmpty()) {
            LicenseManager3.getCurrentLicense().releaseSeat();
        }
        this.addUnhandledReportAttributesToLog(resultsMap);
        this.setCommandLineAtReflectionAndVideo("");
        this.setSt(null);
        return resultsMap;
    }

    private void addClientIDToResult(HashMap<String, Object> map) {
        if (this.clientID != null) {
            map.put("clientID", this.clientID);
        }
    }

    private void addXPathToResult(CommandResult2 commandResult, HashMap<String, Object> resultMap) {
        if (commandResult.getXPathFound() != null) {
            resultMap.put("xpathFound", commandResult.getXPathFound());
            commandResult.setXPathFound(null);
        }
    }

    private void addWinTitleToResult(HashMap<String, Object> resultMap, String key, String value) {
        if (value != null) {
            resultMap.put(key, value);
        }
    }

    private void addClientReleasedToResult(HashMap<String, Object> resultMap) {
        if (this.clientReleased) {
            resultMap.put("clientReleased", this.clientReleased);
        }
    }

    private void addTextToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getText() != null) {
            resultMap.put("text", UnicodeEscaper.above(55296).translate(st.getText()));
        }
    }

    private void addTextArrayToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getTextArray() != null) {
            resultMap.put("textArray", st.getTextArray());
        }
    }

    private void addLogToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getLogLine() != null) {
            resultMap.put("logLine", st.getLogLine());
        }
    }

    private void addMonitorsSummaryToResult(CommandResult2 st, DeviceDriver rc) {
        try {
            if (rc != null) {
                // The OS version, when present, is appended to the log line in parentheses. Any
                // failure here is ignored so that building the response is not blocked.
                String perfLog = rc.getOsVersion();
                if (perfLog != null && !perfLog.isEmpty()) {
                    st.setLogLine(st.getLogLine() + "\t(" + perfLog + ")");
                }
            }
        }
        catch (Exception e) {
        }
    }

    private void setPreScreen(CommandResult2 st, DeviceDriver rc, boolean prevScreenFault) {
        if (rc != null && prevScreenFault && this.canGetScreen(st, rc)) {
            try {
                st.setScreen(this.getScreenFrom(rc, false));
            }
            catch (Exception e) {
                log.warn("Cannot get image from device when building response", e);
            }
        }
    }

    private boolean canGetScreen(CommandResult2 st, DeviceDriver rc) {
        if (rc instanceof AbstractDevice && ((AbstractDevice)rc).getStatus() == DeviceStatus.Error) {
            return false;
        }
        return this.isNotImageCaptured(st) && (this.commandErrorWithPermission(st, rc) || !st.isStatus() && this.getNonWPEmulator(rc));
    }

    private boolean isNotImageCaptured(CommandResult2 st) {
        return st.getScreen() == null || st.getScreen().getImage() == null;
    }

    private boolean commandErrorWithPermission(CommandResult2 st, DeviceDriver rc) {
        // This is true when the command failed or when error-only images are enabled, but never
        // for an emulator other than WP8.
        return (!st.isStatus() || this.showImageInReportOnlyWhenError != null && this.showImageInReportOnlyWhenError.booleanValue()) && !this.getNonWPEmulator(rc);
    }

    private void addUnhandledReportAttributesToLog(HashMap<String, Object> resultMap) {
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            if (entry.getValue() != null) continue;
            log.warn("Value for key " + entry.getKey() + " is null !!!");
        }
    }

    private void addSceneCaptureToResult(CommandResult2 st, int flags, DeviceDriver rc, HashMap<String, Object> resultMap, boolean screenChanged, boolean scrollToFind) {
        ImageRenderer image = null;
        // Nothing is drawn without a captured screen. A passing step is also skipped when
        // isShowImageInReportOnlyWhenError() is true, which is the case when the Boolean field is
        // explicitly false.
        if (!this.hasPreScreenImage(st) || st.isStatus() && this.isShowImageInReportOnlyWhenError()) {
            return;
        }
        CommandResult2 drawLayersSt = null;
        // For scroll-to-find, the cursor and found region are rendered into a separate overlay
        // image for beWaitingForScreen. The main drawer then gets only the offset, anchor and
        // screen, so the found region is not drawn twice.
        if (scrollToFind && st != null) {
            drawLayersSt = new CommandResult2();
            drawLayersSt.setOffset(st.getOffset());
            drawLayersSt.setAnchor(st.getAnchor());
            drawLayersSt.setScreen(st.getScreen());
            CommandResult2 overridenSt = new CommandResult2();
            overridenSt.setDrawCursor(st.isDrawCursor());
            overridenSt.setFoundRegion(st.getFoundRegion());
            overridenSt.setScreen(st.getScreen());
            ImageRendererBuilder layersBuilder = ImageRenderer.builder();
            this.setEditingBuilderSettings(overridenSt, rc, layersBuilder);
            image = layersBuilder.setCursor(st.getScenePosition()).build();
        } else {
            drawLayersSt = st;
        }
        ImageRendererBuilder builder = ImageRenderer.builder();
        // Rendering and saving happen only once the application bounds are known (both width and
        // height above 0). Before that, no image or failure scene is added.
        if (this.appWidth > 0 && this.appHeight > 0) {
            this.addAppBounds(resultMap);
            if (st != null) {
                this.setEditingBuilderSettings(drawLayersSt, rc, builder);
            }
            if (screenChanged) {
                this.prevGrabber = this.beWaitingForScreen(resultMap, image);
            }
            ImageRenderer mainDrawer = builder.setCursor(st.getScenePosition()).build();
            // Flag 8 suppresses appending definitions to the saved image.
            boolean appendDefs = (flags & 8) == 0;
            if (!this.clientReleased) {
                this.saveImage(st.getScreen(), mainDrawer, resultMap, "outFile", appendDefs);
            }
            if (!st.isStatus() && Controller.hasIdentificationFailed(st)) {
                try {
                    String sceneName = st.getScreen().getName();
                    DeviceDriver driver = this.getUiHandler();
                    Scene journey = driver instanceof Device ? ScreenshotFactory.exportScreenshot((Device)driver, (File)null, true, (ProgressMonitor2)NoOpHandler.getInstance()) : ScreenshotFactory.saveScreenshotAt(driver, null, sceneName);
                    SceneRegistry.register(journey);
                    try {
                        URIBuilder uriBuilder = new URIBuilder();
                        uriBuilder.setScheme("scene").setHost("localhost");
                        String journeyPath = journey.getFile().getAbsolutePath();
                        uriBuilder.addParameter("pathToSceneImage", journeyPath);
                        uriBuilder.addParameter("m_A_i_N__p_A_g_E__u_R_l", "");
                        resultMap.put("linkToDump", uriBuilder.build().toASCIIString());
                        resultMap.put("pathToSceneImage", journeyPath);
                    }
                    catch (Exception e) {
                        log.error("Could not create URI scene for project " + ProjectManager.getInstance().getCurrentProject().getDirectory().getAbsolutePath() + " scene " + journey.getFile().getAbsolutePath(), e);
                    }
                }
                catch (Exception e) {
                    log.error("Failed to capture the current scene", e);
                }
            }
        }
    }

    private void setEditingBuilderSettings(CommandResult2 st, DeviceDriver rc, ImageRendererBuilder builder) {
        builder.setDrawCursor(st.isDrawCursor()).setOffset(st.getOffset()).setAnchor(st.getAnchor()).setCursor(st.getCursor()).setClip(st.getClip()).setDrawMarkers(st.isDrawMarkers()).setImage(st.getFoundRegion());
        // The application window region is used only for the Windows device. Other devices use the
        // full screen size.
        if (WindowsDevice.getInstance() == rc) {
            builder.setRegion(this.appX, this.appY, this.appWidth, this.appHeight);
        } else {
            builder.setRegion(0, 0, st.getScreen().getWidth(), st.getScreen().getHeight());
        }
    }

    private void addAppBounds(HashMap<String, Object> resultMap) {
        // The bounds are given as top,left,bottom,right. For example, x=10, y=20, width=300,
        // height=400 gives "20,10,420,310".
        resultMap.put("appBounds", String.valueOf(this.appY) + "," + String.valueOf(this.appX) + "," + String.valueOf(this.appY + this.appHeight) + "," + String.valueOf(this.appX + this.appWidth));
    }

    private boolean hasPreScreenImage(CommandResult2 st) {
        return st.getScreen() != null && st.getScreen().getImage() != null;
    }

    private boolean isShowImageInReport() {
        // A null setting counts as false, so images are off unless they are set explicitly.
        return this.showImageInReport != null && this.showImageInReport != false;
    }

    private boolean isShowImageInReportOnlyWhenError() {
        return this.showImageInReportOnlyWhenError != null && this.showImageInReportOnlyWhenError == false;
    }

    private void addErrorsToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        if (st.getErrorMessage() != null) {
            // Error messages are cut down by handleLongExceStr with a limit of 200 before they are
            // reported.
            st.setErrorMessage(Controller.handleLongExceStr(st.getErrorMessage(), 200));
            resultMap.put("errorMessage", st.getErrorMessage());
        }
        if (st.getException() != null) {
            resultMap.put("exception", ExceptionFormatter.format(st.getException()));
            // A cause of "UNKNOWN" is reported for any exception that is not an InternalException.
            String cause = "UNKNOWN";
            if (st.getException() instanceof InternalException) {
                cause = ((InternalException)st.getException()).getCauseId();
            }
            resultMap.put("cause", cause);
        }
    }

    private void setOCRParams(int commandId) {
        if ((commandId & 1) != 0) {
            this.textColor = null;
            this.secondTextColor = null;
            this.ocrTrainingPath = null;
            this.ocrZoom = -1;
        }
    }

    private void setStatusToLog(CommandResult2 st) {
        if (!StudioConfig.headless) {
            log.debug(this.clientID + ": Controller: " + st.getLogLine() + ", status: " + st.isStatus());
        } else {
            log.debug(this.clientID + ": Controller: status: " + st.isStatus());
        }
    }

    private boolean getNonWPEmulator(DeviceDriver rc) {
        return rc.isEmulator() && rc.getDeviceType() != DeviceType.WP8;
    }

    private void addMetaDataToResult(CommandResult2 st, HashMap<String, Object> resultMap) {
        // The elapsed time is cast to int, which overflows for commands longer than about 24.8
        // days.
        resultMap.put("time", (int)(System.currentTimeMillis() - st.getStartTime()));
        // The scenario index is 1-based: the current script command count plus one.
        resultMap.put("scenarioIndex", controllerUI.getScriptCommandCount() + 1);
        resultMap.put("status", st.isStatus());
    }
	private void addPositionStatesToResult(CommandResult2 res,
			HashMap<String, Object> posVal) {
		if (res.getElement() != null) {
			posVal.put("position", getPointString(res.getElement()
					.getPosition()));
			if (res.getElement().getCenter() != null) {
				posVal.put("center",
						getPointString(res.getElement().getCenter()));
				posVal.put("centerWinRelative",
						getPointString(getCenterPoint(res)));
			}
			if (res.getElement().getCorner() != null) {
				posVal.put("click",
						getPointString(res.getElement().getCorner()));
			}

			if (res.getElement().getScreen() != null) {
				if (hasPreScreenImage(res)) {
					res.getScreen().getImage().flush();
				}
				res.setScreen(res.getElement().getScreen());
			}

			posVal.put("color", res.getElement().getColor());
			posVal.put("bcolor", res.getElement().getThreshold());
			if (res.getElement().getTextMode() != null) {
				posVal.put("color.name", res.getElement().getTextMode());
			}
			if (res.getElement().getTextStyle() != null) {
				posVal.put("bcolor.name", res.getElement().getTextStyle());
			}
			if (res.getElement().getFont() != null) {
				posVal.put("font", res.getElement().getFont());
			}
			posVal.put("width", res.getElement().getWidth());
			posVal.put("height", res.getElement().getHeight());
			posVal.put("font.size", res.getElement().getFontSize());
		}
	}
	private Point getCenterPoint(CommandResult2 res) {
		return new Point(res.getElement().getCenter().x - appX, res.getElement().getCenter().y - appY);
	}

	private static boolean hasIdentificationFailed(CommandResult2 res) {
		if (res.isElementNotFound()) {
			return true;
		}
		if (!(res.getException() instanceof InternalException)) {
			return false;
		}
		InternalException ex = (InternalException) res.getException();
		return InternalException.ELEMENT_IDENTIFICATION.equals(ex.getCauseId());
	}

	public Map<String, ?> report(String imageUrl, boolean status) {
		return report(null, imageUrl, status);
	}

	public Map<String, ?> report(String imageUrl, String text, boolean status) 
	{
	   String imageLoadError = null;
		if (imageUrl != null) {
			getSt().setScreen((Frame2) null); // drop previous image

			if (StringHelper.startsWithAny(imageUrl, new String[]{"file://", "http://", "https://"})) {
				try {
					final BufferedImage image = ImageIO.read(new URL(imageUrl));

					DeviceFrame screenShot = new DeviceFrame(image,
							0, null, imageUrl);
					getSt().setScreen(screenShot);
				} catch (Throwable t) {
					imageLoadError = "Failed to parse '" + imageUrl + "' as a valid URL";
					log.error(imageLoadError, t);
				}
			} else {
			    try {
                    final BufferedImage image = ImageIO.read(new File(imageUrl));

					DeviceFrame screenShot = new DeviceFrame(image,
							0, null, imageUrl);
					getSt().setScreen(screenShot);
                } catch (Throwable t) {
                    imageLoadError = "Failed to locate image in path: '" + imageUrl + "'";
                    log.error(imageLoadError, t);
                }
			}
		}
		getSt().setStatus(status);
		setCommandLogLine(getSt(), imageLoadError == null ? text : "(" + imageLoadError + ") " + text);
		Map<String, Object> responseMap = null;
		try {
			responseMap = buildResponse(DEFAULT_BUILD_RESPONSE);
			 Map<String, Object> passedResponse=new HashMap<>(responseMap);
			 passedResponse.put("status", true);
			 return passedResponse;
		} catch (Exception e) {
			responseMap = buildExceptionResponse(e,
					"add response failed");
		}
		return responseMap;
	}

	private void waitForImagesToSave() {
	    // Number of miliseconds to try to wait before continuing. 
	    int timeToWaitOverall = 8000;
	    
	    long time = System.currentTimeMillis();
	    boolean keepTrying = true;
	    log.debug("Starting to wait for image files to be writen to disk.");
		int lastTasks = imageWritingTasks.get();

		while (keepTrying) {

			while (imageWritingTasks.get() > 0 && (System.currentTimeMillis() - time < timeToWaitOverall)) {
				try {
					// give image saving task a little time
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
		            break;
				}
			}
			
			if (imageWritingTasks.get() > 0 ) {
			    log.debug("Waited for " + timeToWaitOverall / 1000 + " sec");
			} else {
			    log.debug("All tasks ended!");
			}
			int currentTasks = imageWritingTasks.get();
			keepTrying = (currentTasks > 0 && (lastTasks > currentTasks));
			lastTasks = currentTasks;
			time = System.currentTimeMillis();
		}
	}

	public Map<String, ?> generateReport() {
		return generateReport(true);

	}

	public Map<String, ?> generateReport(boolean release) {
		return generateReport(release, null);
	}

	public Map<String, ?> generateReport(boolean release, String projectSettingsPath) {

		if (reporters == null) {
			return new HashMap<>();
		}
		disableSt();
		CommandResult2 res = new CommandResult2();
		getMonitorsData();

		if (currentlyVideoRecording)
			stopVideoRecord();

		try {
			res.setText(null);
			inRecovery = false;
			xpathListeners = new LinkedHashMap<String, XPathListenerConfig>();
			if (isShowImageInReport() && showImageInReportOnlyWhenError != null
					&& showImageInReportOnlyWhenError) {
				capture("End Test");
			} else {
				overwriteCommandLogLine(res, "End Test");
				res.setStatus(true);
				buildResponseWithSt(res, DEFAULT_BUILD_RESPONSE);
			}
			waitForImagesToSave();
		} catch (Exception e) {
			log.warn("Cannot capture image for End Test step", e);
		}
		
		if (isShowImageInReportOnlyWhenError()) {
			setShowPassImageInReportInt(true, res);
		}
		mTxManager.saveAll(reportCollector.createReportFile());
		String fileName = null;
		String pdfVersion = null;
		String path = null;
		double uploadTime = -1;
		if (reporters != null) {
		   List<Class> inclReps=new LinkedList<Class>();
           try {
                if(projectSettingsPath!=null && projectSettingsPath.startsWith("REPORTER_TYPES="))
                {
                    String reporterTypes[]=projectSettingsPath.split("REPORTER_TYPES=")[1].split(",");
                    projectSettingsPath=null;
                    Map<String, Class> classMap=ReporterFactory.getInstance().getReporterTypes();
                    for (String rT:reporterTypes) {
                        Class searchedClass=classMap.get(rT);
                        if(!classMap.containsKey(rT))
                        {
                            log.error("No such reporter type: "+rT);
                        }
                        else{
                            inclReps.add(searchedClass);
                        }
                    }
                }   
	        } catch (Exception e) {
	            log.error("Failed to obtain requested reporter types", e);
	        }
			for (ReportEntry rep : reporters) {
			    if(!inclReps.isEmpty() && !inclReps.contains(rep.getClass()))  
			    {
			        continue;
			    }
				convertToAbsolutePath(rep);
				fileName = rep.generateReport();
				pdfVersion = rep.getPdfVersion();
				path = rep.getReportPath();
				double rUploadTime = rep.getUploadTime();
				if (rUploadTime != -1) {
					uploadTime = rUploadTime;
				}
			}
			reportCollector.addReportInfo(pdfVersion, path, uploadTime);
			reporters = null;
			controllerUI.onReportGenerated();
		}
		boolean alreadySetText = false;
		if (StudioConfig.legacyMode) {

		    	File repFile = new File(fileName);
		    	if(repFile.exists() && repFile.isDirectory()) {
			    	File headlessLogs = ProductSettings.getConfigFile();
			    	try {
			    	    File headlessLogsZip=new File(repFile, "headless.logs.zip");
	                    com.torlelin.imagestudio.model.FileUtils.zip(headlessLogs, headlessLogsZip);
	                } catch (Exception e) {
	                    log.warn("Unable to zip log folder",e);
	                }                
		    	}			
			
			String url = AppConfiguration.getInstance().getProperty("manager.url");
			log.info("Headless generate reports. url: " + url + ", add data: " + addDataCollectReporting);
			
			if (isManagerSupported() && addDataCollectReporting) {

				ReporterData managerServerInfo = getReporterData();

				Properties prop = dataCollectionReporter.getProperties();
				if(desiredCapabilities != null) {
					
					for(String key: desiredCapabilities.keySet()) {
						
						if("password".equalsIgnoreCase(key)
								|| "accessKey".equalsIgnoreCase(key)) {
							continue;
						}
						
						prop.put(key, String.valueOf(desiredCapabilities.get(key)));
					}
					
					 PassFailReporter pfr = (PassFailReporter) reporters.stream().filter(e -> e instanceof PassFailReporter).findAny().orElse(null);
					 prop.put("status", pfr != null && pfr.isPassed() ? "pass" : "fail");
				}
				
				try {
					log.info("push to the reporting server: " + prop);
					
					if(!prop.containsKey("name")) {
						log.warn("No test name");
						prop.setProperty("name", "Untitiled");
					}
					if(managerTestId == null) {
						managerTestId = ManagerServerInteractions.createNewTest(prop, url, managerServerInfo.getUsername(),
								managerServerInfo.getPassword(), managerServerInfo.getProjectName());
						
						managerTestUrl = convertToUrl(url) + "/#/test/" + managerTestId;
						log.info("Test URL: " + managerTestUrl);
					}
					else {
						ManagerServerInteractions.updateTest(managerTestId, prop, url, managerServerInfo.getUsername(),
								managerServerInfo.getPassword(), managerServerInfo.getProjectName());
					}
					if (repFile.exists() && repFile.isDirectory()) {
						File zipFile = TempFileManager.getInstance().createTempFile2("testdata", ".zip", null, true);
						com.torlelin.utils.FileUtils.zip(repFile, zipFile);
						ManagerServerInteractions.uploadFileToManagerServer(zipFile, url, managerTestId,
								ManagerFileType.zip, managerServerInfo.getUsername(), managerServerInfo.getPassword(),
								managerServerInfo.getProjectName());
						res.setText(managerTestUrl);
						fileName = null;
						alreadySetText = true;
						zipFile.delete();
					}

				} catch (Exception e) {
					log.warn("Unable to publish result to reports",e);
				}
			}
		}
		
		boolean addPath=true;
        if (!StringUtils.isEmpty(projectSettingsPath)) {
            addPath=false;
            File projectSettings=new File(projectSettingsPath);
            if(projectSettings.isFile()) {
                try {
                    String result=controllerUI.updateExternalTool(projectSettings, fileName);
                    res.setStatus(true);
                    if(!alreadySetText)res.setText(result);                    
                } catch (InternalException e) {
                    res.setStatus(false);
                    res.setException(e);
                    res.setErrorMessage("Failed to Update/Create external tool entity: "+e.getMessage());
                } catch (Exception e) {
                    res.setStatus(false);
                    res.setException(new InternalException(e,"Failed to Update/Create external tool entity",InternalException.OPERATION_FAILURE));
                    res.setErrorMessage("Failed to Update/Create external tool entity: "+e.getMessage());
                }
            }
            else {
                res.setStatus(false);
                res.setErrorMessage("Failed to Update/Create external tool entity: please provide a full path to .properties file");
            }
        }
        else {
            res.setStatus(true);
            if (fileName == null) {
                fileName = "";
            }
            if(!alreadySetText) {
                res.setText(getClientPathFromLocalPath(fileName));
                addAdditionalHeadlessInfo(res, fileName, true);
            }
        }
		
		resetMonitoringData();

		if (release) {
			releaseController();
		} else {
			deleteImageResources();
		}
		loginfo("End Test");
		if(addPath && res.getText() != null && !res.getText().isEmpty()) {
		    try {
    		    if (!StudioConfig.legacyMode && !new File(res.getText()).exists()) {
    
                    res.setStatus(false);
    
                }
		    } catch (Exception e) {
		        log.warn("the report folder path- " + getSt().getText() + " is not exist",e);
		    }
		}
		return buildResponseWithSt(res, INIT_OCR_PARAMS);
	}
	
	
	
	public ReporterData getReporterData() {
		CloudServerConfigStore store = new CloudServerConfigStore();
		ServerConfig config = store.getConfiguration();
		String username = null;
		String password = null;
		String projectName = null;
		if (config != null) {
			username = config.getUserName();
			password = config.getPassword();
			String projectId = config.getLoginProjectId();
			if (projectId != null && !projectId.isEmpty()) {
				
				CloudServerCache cache = CloudServerCache.CACHE;
				projectName = cache.getConnectivityInfo().getProjectName(config.getLoginProjectId());
			}
		}
		ReporterData managerServerInfo = new ReporterData();
		managerServerInfo.setUsername(username);
		managerServerInfo.setPassword(password);
		managerServerInfo.setProjectName(projectName);
		return managerServerInfo;
	}

	@Override
	public String createNewManagerTest() {
		if (!isManagerSupported()) {
			return null;
		}
		String url = AppConfiguration.getInstance().getProperty("manager.url");
		ReporterData managerServerInfo = getReporterData();
		Properties prop = new Properties();
		if(desiredCapabilities != null) {
			
			for(String key: desiredCapabilities.keySet()) {
				
				if("password".equalsIgnoreCase(key) 
						|| "accessKey".equalsIgnoreCase(key)) {
					continue;
				}
				
				prop.put(key, String.valueOf(desiredCapabilities.get(key)));
			}
		}
		
		try {
			log.info("push to the reporting server: " + prop);
			
			if(!prop.containsKey("name")) {
				log.warn("No test name");
				prop.setProperty("name", "Untitiled");
			}
			managerTestId = ManagerServerInteractions.createNewTest(prop, url, managerServerInfo.getUsername(),
					managerServerInfo.getPassword(), managerServerInfo.getProjectName());
			
			managerTestUrl = convertToUrl(url) + "/#/test/" + managerTestId;
			log.info("Test URL: " + managerTestUrl);
		} catch (Exception e) {
			log.warn("Unable to publish result to reports",e);
		}
		return managerTestId;
	}
	
	private boolean isManagerSupported() {
		if (managerReportSkip) {
			return false;
		}
		String url = AppConfiguration.getInstance().getProperty("manager.url");
		if (url == null || url.isEmpty()) {
			return false;
		}
		return true;
	}

	private String convertToUrl(String url) {
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			
			int idx = url.lastIndexOf(':');
			if (idx < 0) {
				return "http://" + url;
			}
			String port = url.substring(idx + 1);
			if ("443".equals(port)) {
				return "https://" + url.substring(0, idx);
			}
			return "http://" + url;
		}
		return url;
	}

	public Map<String, ?> releaseClient() {
		releaseController();
		getSt().setStatus(true);
		setCommandLogLine(getSt(), "releaseClient");
		return buildResponse(INIT_OCR_PARAMS);
	}

	@Override
	public void releaseController() {
		log.info("Releasing controller clientId: " + clientID);
		releaseDevices();
		clientReleased = true;
		/**
		 * remove controller from the registry
		 */
        ControllerManager.getInstance().removeController(this);
		/**
		 * release agent license
		 */
		LicenseManager2.getInstance().releaseLicense(null, clientID);
		deleteImageResources();
	}

	/**
	 * release all devices owned by this client
	 */
	private void releaseDevices() {
		releaseDevices(false, false);
		activeDevicesSN.clear();
	}
	
	private void releaseDevices(boolean retainFiles, boolean retainCache) {
		stopVideo(false);
		Set<Device> devicesToRelease = new HashSet<>();
		synchronized (activeDevicesSN) {
		    for (Device device : DeviceManager
		            .getInstance().getDevices()) {
	            
	            String deviceSN = device.getDeviceInfo().getSerialNumber();
	            if (deviceSN == null) {
	                continue;
	            }
		        
		        /**
		         * If this controller currently controls this device
		         */
			    if (ownsDeviceBySN(deviceSN)) {
		                devicesToRelease.add(device);
		                continue;
		            }
			    /**
			     * If it was once bound and the registry still maps it to this controller
			     */
			    if (everBoundDevicesSN.contains(deviceSN)) {
			        AgentCommands controller = ControllerManager.getInstance().findControllerForDevice(deviceSN);
			        if (controller == this)    {
			            devicesToRelease.add(device);
			        }
			    }
			}
			for (Device device : devicesToRelease) {
			    try {
    				device.resetState();
    				if (device.isConnected()) {
    					if (device.isAudioPlaying()) {
    						/**
    						 * stop audio playback
    						 */
    						device.stopAudioPlay();
    					}
    					/**
    					 * stop audio recording
    					 */
    					if (device.isAudioRecording()) {
    						try {
    							device.stopAudioRecording();
    						} catch (Exception e) {
    							log.warn("Failed to stop audio recording while releasing Device.", e);
    						}
    					}
    				}
    				/**
    				 * Touch up just in case we had touch down before
    				 */
    				try {
    					if (device.isTouchActive()) {
    						device.touchUp();
    					}
    				} catch (Exception e) {
    					log.warn("Failed to touch up while releasing Device.", e);
    				}
    				String releasedDeviceSerial = DeviceFinder
    						.getInstance().releaseDevice(device.getDeviceInfo().getName(), retainFiles, retainCache);
    				DeviceManager.getInstance().removeDevice(device);
    				EnergyCsvManager energyManager = energyMonitoringData.get(device.getDeviceInfo().getSerialNumber());
    				if(null!=energyManager) {
    				    energyManager.cleanupAll();
    				}
    				controllerUI.report(device.getDeviceInfo().getName(), "Device has been released", LogLevel.Info);
    
    				if (releasedDeviceSerial != null) {
    					storedProperties.removeDeviceProperties(releasedDeviceSerial);
    					unbindDeviceBySN(releasedDeviceSerial);
    				}

            } catch (Exception e) {
                log.error("Cannot release device: " + device.getDeviceInfo().getName(), e);
            }

			}
            everBoundDevicesSN.clear();
	    }
	}
	
	/**
	 * Deletes this controller's run data directory.
	 */
	private void deleteImageResources() {
		try {
			if (controllerRunDataDir != null
					&& controllerRunDataDir.exists()
					&& controllerRunDataDir.getName().toLowerCase()
							.startsWith("clientid")) {
				FileUtils.deleteDirectory(controllerRunDataDir);
			}
		} catch (IOException e1) {
			// retry once after a short pause
			ThreadWaits.sleep(200L);
			try {
				FileUtils.deleteDirectory(controllerRunDataDir);
				controllerRunDataDir.delete();
			} catch (IOException e) {
				log.warn("Cannot remove rundata dir", e);
			}
		}

	}

	private void getMonitorsData() {
		AppConfiguration config = (AppConfiguration) ProductSettings.getInstance();
		if (config != null) {
			if (config
					.getBoolean(ProjectProperty.MONITORING_DISABLE)) {
				return;
			}
		}

		if (reporters == null || reporters.get(0) == null
				|| reporters.get(0).getReportFolder() == null)
			return;
		getMonitorsData(reporters.get(0).getReportFolder() + File.separator
				+ "monitor.csv", false);
	}

	public Map<String, ?> getMonitorsData(String path) {
	    return getMonitorsData(path, true);
	}
	
    public Map<String, ?> getMonitorsData(String path, boolean setInSt) {
        disableSt();
        CommandResult2 res = new CommandResult2();
        StringBuffer buf = new StringBuffer();
        synchronized (activeDevicesSN) {
        for (Device device : DeviceManager
                .getInstance().getDevices()) {
            if (device.getDeviceInfo() == null
                    || device.getDeviceInfo().getSerialNumber() == null) {
                /**
                 * Unable to identify this device since we do not know its serial.
                 */
                log.warn("Unable to get monitor data for device: "
                        + device.getDeviceInfo());
                continue;
            }
            
            if (!ownsDeviceBySN(device.getDeviceInfo().getSerialNumber())) {
                continue;
            }
			String serialNumber = device.getDeviceInfo().getSerialNumber();
			DeviceMonitor deviceMonitor = DeviceMonitorManager
					.getInstance().getMonitor(serialNumber);
			
			List<String> selectedApps = new ArrayList<String>();

			for (String app : monitoredApplications) {
				selectedApps.add(app);
			}

			String deviceData = deviceMonitor.exportCsv(
					monitorStartTime, selectedApps);
			if (deviceData != null && !deviceData.trim().isEmpty()) {
				buf.append(device.getDeviceInfo().getName());
				buf.append(",");
				buf.append("\n");
				buf.append(deviceData);
			}
			EnergyCsvManager energyManager = energyMonitoringData.get(serialNumber);
			if(null!=energyManager) {
			    buf.append(energyManager.getCsvData());
			}
		}
        }
		Map<String, Object> ret = null;
        if (setInSt) {
            setCommandLogLine(res, "Collect monitors information");
            res.setStatus(true);

            ret = buildResponseWithSt(res, DEFAULT_BUILD_RESPONSE);

            ret.put("text", buf.toString());
        }

		try {
			if (path != null && !path.isEmpty()) {
				FileUtils.writeStringToFile(new File(path), buf
						.toString());
			}
		} catch (Exception e) {
			log.warn("Failed to write to path: " + path, e);
		}

		return ret;
	}

    private boolean setWindowPosition(Rectangle rect) {
		if (rect == null) {
			loginfo("Windows position is NULL");
			return false;
		}
		if (getUiHandler() == WindowsDevice.getInstance()) {
			rect = WindowsDevice.clipToScreen(rect);
		}
		if (appX != rect.x || appY != rect.y || appWidth != rect.width
				|| appHeight != rect.height) {
			appX = rect.x;
			appY = rect.y;
			appWidth = rect.width;
			appHeight = rect.height;

		}
		return true;
	}

    private Rectangle getWindow() {
    	if (appX == 0 && appY == 0 && appWidth == 0 && appHeight == 0) {
    		throw new InternalError(getAppTitle() + " wasn't identified");
    	}
    	
        return new Rectangle(appX, appY, appWidth, appHeight);
	}

    public Map<String, ?> setWindowSize(int width, int height)
    {
        try
        {
            setCommandLogLine(getSt(), "Set " + getAppTitle() + " window size to width: " + width + ", height: " + height);

            // Only the width and height change; the window's current x and y are kept.
            final Rectangle rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
            rectangle.width = width;
            rectangle.height = height;

            // The requested size is clipped to the screen first, and the resize flick uses the
            // clipped rectangle. The stored window position therefore matches what was actually
            // applied.
            final Rectangle clippedRectangle = WindowsDevice.clipToScreen(rectangle);
            getUiHandler().performFlick(getAppTitle(), clippedRectangle.x, clippedRectangle.y, clippedRectangle.x + clippedRectangle.width,
                    clippedRectangle.y + clippedRectangle.height);

            setWindowPosition(clippedRectangle);

            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to set window size");
        }
    }

    private boolean winActivate(CommandResult2 result)
    {
        focused = true;
        // The "desktop" title, or a null title, uses the whole screen bounds instead of looking up
        // a window.
        if ((getAppTitle() != null) && !getAppTitle().equals("desktop"))
        {
            boolean found = false;
            Rectangle rectangle = null;
            // try twice to get a non-empty window rectangle
            for (int i = 0; i < 2; i++)
            {
                try
                {
                    rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
                    if ((rectangle != null) &&
                            (rectangle.width != 0) &&
                            (rectangle.height != 0))
                    {
                        found = true;
                        break;
                    }
                }
                catch (Exception e)
                {
                    logwarn("winActivate", e);
                }
            }

            // This is a third and final attempt. Unlike the loop above, a runtime exception here
            // sets the result's exception and error message, and the method returns false.
            if (!found)
            {
                try
                {
                    rectangle = getUiHandler().getElementBoundsAt(getAppTitle(), currentWindowId);
                    if ((rectangle == null) ||
                            (rectangle.width == 0) ||
                            (rectangle.height == 0))
                    {
                        return false;
                    }
                }
                catch (RuntimeException e)
                {
                    result.setException(new InternalException(e.getCause(), e.getMessage(),
                            InternalException.DEVICE_INTERACTION));
                    result.setErrorMessage("Device " + appTitle + " could not be found");
                    return false;
                }
            }

            // currentWindowId is overwritten with the driver's rotation value, and later bounds
            // lookups pass it back.
            currentWindowId = getUiHandler().getRotation();

            setWindowPosition(rectangle);
        }
        else
        {
            setWindowPosition(getUiHandler().getScreenBounds());
        }
        return true;
    }

    @Override
    public DeviceDriver getUiHandler()
    {
        try
        {
            DeviceDriver handler = com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle());
            // A Windows-type device is rejected when isDesktop is false. Because the catch below
            // swallows it, callers receive null rather than the exception.
            if (handler.getDeviceType().equals(DeviceType.WINDOWS) && !isDesktop)
            {
                throw new InternalException(null, "The device is offline", InternalException.DEVICE_INTERACTION);
            }
            return handler;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public HashMap<String, ?> getDefaultTimeout()
    {
        HashMap map = new HashMap();
        map.put("logLine", "Get default timeout: " + clickTimeout);
        map.put("timeout", clickTimeout);
        map.put("status", true);
        return map;
    }

    public HashMap<String, ?> setDefaultTimeout(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set default timeout: " + value);
        map.put("status", true);

        // -1 restores the default of 10000 ms; any other value, including 0 or a negative number,
        // is stored as given.
        if (value == -1)
        {
            this.clickTimeout = 10000;
        }
        else
        {
            this.clickTimeout = value;
        }

        // The timeout goes into the map as a string here, while getDefaultTimeout puts in the
        // Integer itself.
        map.put("timeout", clickTimeout.toString());
        return map;
    }

    @Override
    public synchronized HashMap<String, ?> setDragStartDelay(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set drag start delay: " + value);
        map.put("status", true);

        // -1 restores the default delay of 0; other values are stored as given.
        if (value == -1)
        {
            this.dragStartDelay = 0;
        }
        else
        {
            this.dragStartDelay = value;
        }

        return map;
    }

    @Override
    public synchronized int getDragStartDelay()
    {
        return dragStartDelay;
    }

    public HashMap<String, ?> setShowImageInReport(boolean showImageInReport)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show image in report to: " + showImageInReport);
        map.put("status", true);

        this.showImageInReport = showImageInReport;
        // This sets both flags to the same value, which overrides any earlier
        // setShowPassImageInReport choice.
        this.showImageInReportOnlyWhenError = showImageInReport;

        return map;
    }

    public HashMap<String, ?> setShowReport(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show report to: " + value);
        map.put("status", true);
        this.addStepsToReport = value;
        return map;
    }

    public Map<String, ?> setShowPassImageInReport(boolean showPassImageInReport)
    {
        disableSt();
        CommandResult2 result = new CommandResult2();
        setCommandLogLine(result, "Set show pass image in report to: " + showPassImageInReport);
        setShowPassImageInReportInt(showPassImageInReport, result);
        return buildResponseWithSt(result, 0);
    }

    private void setShowPassImageInReportInt(boolean showPassImageInReport, CommandResult2 result)
    {
        result.setStatus(true);
        showImageInReportOnlyWhenError = showPassImageInReport;
    }

    public HashMap<String, ?> setShowImageAsLink(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set show image as link to: " + value);
        map.put("status", true);
        // This requires reporters to be non-null. The field starts as null, and nothing in this
        // class assigns it.
        for (ReportEntry entry : reporters)
        {
            entry.setShowImageAsLink(value);
        }
        return map;
    }

    @Override
    public HashMap<String, ?> setDefaultClickDownTime(int value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set default click down time: " + value);
        map.put("status", true);

        // -1 restores the default click-down time of 100 ms.
        if (value == -1)
        {
            this.defaultClickDownTime = 100;
        }
        else
        {
            this.defaultClickDownTime = value;
        }
        return map;
    }

    public HashMap<String, ?> setOcrIgnoreCase(boolean value)
    {
        HashMap map = new HashMap();
        map.put("logLine", "Set OCR ignore case to: " + value);
        map.put("status", true);
        this.ocrIgnoreKeySensitive = value;
        return map;
    }

    @Override
    public Map<String, ?> reboot(int timeout)
    {
        try
        {
            checkStop();
            String commandLog = "Reboot " + getAppTitle();
            // Reboot timeouts below 40000 ms are raised to 40000. The adjustment is logged and
            // added to the command log line.
            if (timeout < 40000)
            {
                String errorMessage = "Requested timeout " + timeout + " too short, timeout set to " + 40000;
                log.warn(errorMessage);
                timeout = 40000;
                commandLog = commandLog + ".\n" + errorMessage;
            }

            setCommandLogLine(getSt(), commandLog);

            // The returned status only reports whether the device came back within the timeout. A
            // false value becomes an error message, not an exception.
            boolean status = getUiHandler().reboot(timeout);
            getSt().setStatus(status);

            if (!status)
            {
                getSt().setErrorMessage("Timed out waiting for device to return after reboot");
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to reboot the device", INIT_OCR_PARAMS);
        }
    }

    public Map<String, ?> install(String LocalPath, boolean reInstall)
    {
        return install(LocalPath, reInstall, false);
    }

    private boolean isCameraSupport()
    {
        // When ignoreAppProp is set, the local supportCamera field is used. Otherwise the project
        // property decides, with false as its default.
        if (ignoreAppProp)
        {
            return supportCamera;
        }
        else
        {
            return new BooleanPropertyValue(ProjectProperty.ANDROID_INSTRUMENTATION_CAMERA, false).get();
        }
    }

    @Override
    public Map<String, ?> install(String LocalPathInsideTheClient, boolean Reinstall, boolean autoGrantPermissions)
    {
        return installWithCustomKeystore(LocalPathInsideTheClient, Reinstall, autoGrantPermissions, null, null, null, null);
    }

    public Map<String, ?> installWithCustomKeystore(String LocalPathInsideTheClient, boolean Reinstall, boolean autoGrantPermissions, String keystoreLocalPathInsideTheClient,
                                                    String keyAlias, String storePass, String aliasPass)
    {
        CommandResult2 result = new CommandResult2();
        KeyStoreData keyStoreData = null;
        String keyStoreAbsolutePath = "";
        try
        {
            // process custom keystore
            if (keystoreLocalPathInsideTheClient != null && !keystoreLocalPathInsideTheClient.isEmpty())
            {
                setCommandLogLine(getSt(), "Install " + LocalPathInsideTheClient + " signed with the keystore: " + keystoreLocalPathInsideTheClient);
                // Re-signing with a custom keystore is accepted only together with Reinstall;
                // otherwise it is a user input error.
                if (!Reinstall)
                {
                    log.error("Application re-sign is not supported yet without instrumenting the application");
                    throw new InternalException(null, "Application re-sign is not supported ,yet, without instrumenting the application", InternalException.USER_INPUT_ERROR);
                }
                try
                {
                    keyStoreAbsolutePath = getLocalPathFromClientPath(keystoreLocalPathInsideTheClient);
                    KeystoreUtils.validate(keyStoreAbsolutePath, keyAlias, storePass, aliasPass);
                    keyStoreData = new KeyStoreData(keyStoreAbsolutePath, keyAlias, storePass, aliasPass);
                }
                catch (Exception e)
                {
                    log.error("Invalid keystore was received", e);
                    throw new InternalException(null, "Invalid keystore", InternalException.USER_INPUT_ERROR);
                }
            }
            else
            {
                setCommandLogLine(getSt(), "Install " + LocalPathInsideTheClient);
            }

            // Install needs a USB connection. This check uses the device package's DeviceManager,
            // not the image package's one used elsewhere.
            if (!com.torlelin.device.DeviceManager.getInstance().getOrCreateDevice(getAppTitle()).isLocal())
            {
                return buildInternalExceptionResponse(
                        getSt(),
                        new InternalException(null,
                                "Can not install application without USB connection", InternalException.USER_INPUT_ERROR),
                        "Can not install application without USB connection");
            }

            // The client path is resolved to a local path before the stop check and the install
            // command run.
            LocalPathInsideTheClient = getLocalPathFromClientPath(LocalPathInsideTheClient);
            checkStop();

            Map<String, ?> map = executeCommand(new InstallCommand(getSt(), 5, LocalPathInsideTheClient, Reinstall, autoGrantPermissions, isCameraSupport(), keyStoreData));
            // The package and version are stored in static fields, so they are shared by every
            // Controller instance and overwritten by each install.
            applicationPackage = (String) map.get("Package");
            applicationVersion = (String) map.get("Version");

            return map;
        }
        catch (Throwable e)
        {
            result.setStatus(false);
            log.error("Failed to install application: " + LocalPathInsideTheClient + "; " + e.getMessage());
            return buildExceptionResponse(e, "Failed to install application: " + LocalPathInsideTheClient + "; " + e.getMessage());

        }
    }

    @Override
    public Map<String, ?> applicationClearData(String bundleId)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Clear application data for " + bundleId);
            DeviceDriver uiHandler = getUiHandler();
            uiHandler.applicationClearData(bundleId);
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to clear the application data");
        }
    }

    @Override
    public Map<java.lang.String,?> applicationClose(String bundleId)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Close application " + bundleId);

            DeviceDriver uiHandler = getUiHandler();
            boolean status = uiHandler.applicationClose(bundleId);
            getSt().setFound(status);
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to close the application");
        }

    }

    public Map<String, ?> extractLanguageFiles(String bundleId,
                                               String outDir,
                                               boolean overwriteExistingFiles)
    {
        String commandLog = "Extract language files from " + bundleId + " to " + outDir + " (allowOverwrite=" + overwriteExistingFiles + ")";
        setCommandLogLine(getSt(), commandLog);
        try
        {
            checkStop();
            Map<String, String> langFiles = controllerUI.loadSettings(outDir, bundleId, overwriteExistingFiles);
            // A null map means nothing was loaded and leaves the text unset. An empty map gives an
            // explanatory message instead.
            if (langFiles != null)
            {
                if (langFiles.isEmpty())
                {
                    getSt().setText("There are no language files for this application");
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Language files:");
                    for (String locale : langFiles.keySet())
                    {
                        sb.append("\n");
                        sb.append(langFiles.get(locale));
                    }
                    getSt().setText(sb.toString() + "\n");
                }
            }
            getSt().setStatus(true);
            getSt().setErrorMessage(null);

            Map<String, Object> response = buildResponse(DEFAULT_BUILD_RESPONSE);
            if (langFiles != null)
            {
                response.put("LanguageFiles", langFiles);
            }

            return response;
        }
        catch (Throwable e)
        {
            getSt().setText(null);
            getSt().setStatus(false);
            // The exception is not passed on; only its message is kept in the error text.
            return buildExceptionResponse(null, "Failed to extract language files. " + e.getMessage());
        }

    }

    @Override
    public Map<String, ?> uninstall(String appName)
    {

        setCommandLogLine(getSt(), "Uninstall " + appName);

        // This check runs before the try block, so an exception here is not turned into an error
        // response.
        if (!com.torlelin.device.DeviceManager.getInstance().getOrCreateDevice(getAppTitle()).isLocal())
        {
            return buildInternalExceptionResponse(
                    getSt(),
                    new InternalException(null,
                            "Can not uninstall application without USB connection", InternalException.USER_INPUT_ERROR),
                    "Can not uninstall application without USB connection");
        }
        try
        {
            checkStop();
            DeviceDriver uiHandler = getUiHandler();
            // found holds whatever isEnabledFor returns for the app with the flag set to true.
            getSt().setFound(uiHandler.isEnabledFor(appName, true));
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to uninstall the application");
        }
    }


    public Map<String, ?> listSelect(String scrollUpCommand, String scrollDownCommand, int timeout, String innerElement, String color, int maxScrolls, String tapCentralDesignatedCommand)
    {
        setCommandLogLine(getSt(), "Navigate list to find '" + innerElement + "'");

        // Null commands and colour become empty strings, and empty means that step is skipped.
        if (scrollUpCommand == null)
        {
            scrollUpCommand = "";
        }
        if (color == null)
        {
            color = "";
        }

        if (tapCentralDesignatedCommand == null)
        {
            tapCentralDesignatedCommand = "";
        }

        try
        {
            boolean activated = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));

            // Giving a text colour also raises sensitivity to 15. Both stay in effect for later
            // commands on this Controller.
            if (color != null && !color.isEmpty())
            {
                textColor = color;

                sensitivity = 15;
            }

            if (activated)
            {
                DeviceDriver uiHandler = getUiHandler();
                //move list to top
                if (scrollUpCommand != null && !scrollUpCommand.isEmpty())
                {
                    // The list is scrolled up maxScrolls times, the same number as the downward
                    // search below.
                    for (int i = 0; i < maxScrolls; i++)
                    {
                        uiHandler.performGesture(scrollUpCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                    }
                }

                //lets scroll down and look for elements
                getSt().setStatus(true);
                // Up to maxScrolls OCR searches are made, with a scroll down after each miss. With
                // maxScrolls 0 nothing is searched and found stays unset.
                for (int i = 0; i < maxScrolls; i++)
                {
                    checkStop();
                    getSt().setFoundElement(waitForElementInt("TEXT",
                            innerElement,
                            0,
                            timeout,
                            getWindow(),
                            RecognitionMethod.OCR,
                            0,
                            null,
                            textColor,
                            null));
                    if (getSt().getFoundElement() != null)
                    {
                        getSt().setFound(true);
                        break;
                    }
                    else
                    {
                        uiHandler.performGesture(scrollDownCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                        try
                        {
                            // After scrolling, the wait is half the search timeout. For example, a
                            // timeout of 4000 gives a 2000 ms pause before the next search.
                            Thread.sleep(timeout/2);
                        }
                        catch (InterruptedException e)
                        {
                            // Do nothing
                        }
                    }
                }
                if (getSt().isFound())
                {
                    if(tapCentralDesignatedCommand != null && !tapCentralDesignatedCommand.isEmpty())
                    {
                        uiHandler.performGesture(tapCentralDesignatedCommand, getAppTitle(), currentWindowId, false, keySendDelay, keySendDelay);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to select '" + innerElement + "'", DEFAULT_BUILD_RESPONSE);
        }

        return buildResponse(DEFAULT_BUILD_RESPONSE);
    }

    public Map<String, ?> getProperty(String name)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get property: " + name);
            // "app.path" is matched case-insensitively and answered locally from the application
            // base directory without asking the device.
            if ("app.path".equalsIgnoreCase(name))
            {
                getSt().setText(ProductSettings.getApplicationBaseDir().getAbsolutePath());
            }
            else
            {
                DeviceDriver uiHandler = getUiHandler();
                getSt().setText(uiHandler.getProperty(name));
                // A null property value is returned as an empty string.
                if (getSt().getText() == null)
                {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get property");
        }
    }

    public Map<String, ?> getDeviceProperty(String name)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get device property: " + name);

            if ("app.path".equalsIgnoreCase(name))
            {
                getSt().setText(ProductSettings.getApplicationBaseDir().getAbsolutePath());
            }
            else
            {
                DeviceDriver uiHandler = getUiHandler();
                getSt().setText(uiHandler.getProperty(name));
                if (getSt().getText() == null)
                {
                    getSt().setText("");
                }
            }
            getSt().setStatus(true);

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get device property");
        }
    }

    public Map<String, ?> getLastSMS(int milliSeconds)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get Last SMS");

            long msStarted = System.currentTimeMillis();
            getSt().setText(getUiHandler().getLastSms(milliSeconds));

            getSt().setStatus(true);

            // A null result counts as a timeout only if it came back before milliSeconds had
            // passed. A null returned after the full wait still reports success.
            if (getSt().getText() == null)
            {
                long delta = System.currentTimeMillis() - msStarted;
                if (delta < milliSeconds)
                {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("Time-out while waiting for an SMS - please check if there are SMS on the device.");
                    return buildResponse(DEFAULT_BUILD_RESPONSE);
                }
            }

            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get last SMS.");
        }
    }

    public Map<String, ?> getAllSms(int count)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Get All SMS");
            DeviceDriver uiHandler = getUiHandler();
            String[] allMessages = uiHandler.getAllSms(count);
            int indexCounter = 1;
            StringBuffer stringBuffer = new StringBuffer();
            for (String message : allMessages)
            {
                stringBuffer.append("Sms number : " + indexCounter + "\n");
                stringBuffer.append(message + "\n");
                indexCounter++;
            }
            getSt().setTexts(allMessages);
            // The text always begins with a newline, so it is never null and the check below
            // cannot fail.
            getSt().setText("\n" + stringBuffer.toString());
            getSt().setStatus(true);
            if (getSt().getText() == null)
            {
                getSt().setStatus(false);
                getSt().setErrorMessage("Timed-out while waiting for an SMS.");
                return buildResponse(DEFAULT_BUILD_RESPONSE);
            }
            for(int i=0; i<getSt().getTexts().length; i++){

                // Characters at or above code point 55296 are escaped as Unicode escapes in the
                // returned texts. The combined text set above keeps them unescaped.
                getSt().getTexts()[i] = (UnicodeEscaper.above(55296).translate(getSt().getTexts()[i]));
            }
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to get all SMS.");
        }

    }

    public Map<String, ?>  clearAllSms()
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Clear all SMS");
            DeviceDriver uiHandler = getUiHandler();
            uiHandler.clearAllSms();
            getSt().setStatus(true);
            return buildResponse(DEFAULT_BUILD_RESPONSE);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to clear SMS.");
        }
    }

    public Map<java.lang.String, ?> sync(int stabilization, int threshold, int timeout)
    {
        try
        {
            setCommandLogLine(getSt(), "Synchronize screen");

            Frame2 img = getScreen(false);
            getSt().setScreen(img);

            long t0 = System.currentTimeMillis();
            while (true)
            {
                checkStop();

                // The timeout is checked before each sleep, so the total wait can run past timeout
                // by up to one stabilization interval plus one capture.
                long delta = System.currentTimeMillis() - t0;
                if (delta > timeout)
                {
                    getSt().setFound(false);
                    getSt().setStatus(true);
                    break;
                }
                ThreadWaits.sleep(stabilization);
                Frame2 latest = getScreen(false);
                BufferedImage latestImage = latest.getImage();
                BufferedImage referenceImage = img.getImage();
                if (!ImageUtils.isSimilar(latestImage, referenceImage, threshold))
                {
                    // When the screen is still changing, the newest frame becomes the reference.
                    // Stability means two frames in a row, taken one stabilization interval apart,
                    // are within threshold of each other.
                    img = latest;
                    continue;
                }
                getSt().setFound(true);
                getSt().setStatus(true);
                break;
            }

            // The flags are 1, then 2 only when report images are enabled, then 4. When images are
            // enabled the combined value is 7; otherwise it is 5.
            return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to synch UI", DEFAULT_BUILD_RESPONSE);
        }
    }

    public Map<java.lang.String, ?> syncElements(int silenceTime, int timeout)
    {
        try
        {
            long tsStart;
            long tsLastChaneOfUI;
            int WAIT_TIME_SYNC_DEFAULT = 500;

            setCommandLogLine(getSt(), "Synchronize UI elements");

            getSt().setScreen(getScreen(true));
            tsStart = System.currentTimeMillis();
            DeviceDriver uiHandler = getUiHandler();
            DumpNode oldDump = uiHandler.getDump();
            tsLastChaneOfUI = tsStart;
            // If timeout is not greater than silenceTime, the loop is skipped and the response
            // carries only the error message. For example, silenceTime 3000 with timeout 2000
            // never polls at all.
            if (timeout > silenceTime)
            {
                while (true)
                {
                    // A null dump from the device stops the wait with a device-interaction error
                    // instead of treating the screen as stable.
                    if (oldDump == null)
                    {
                        throw new InternalException(null, "Native dump could not be executed", InternalException.DEVICE_INTERACTION);
                    }
                    checkStop();
                    long now = System.currentTimeMillis();
                    if ((now - tsStart) > timeout)
                    {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    else
                    {
                        ThreadWaits.sleep(WAIT_TIME_SYNC_DEFAULT);
                        DumpNode newDump = uiHandler.getDump();
                        // Any difference between consecutive dumps restarts the silence window.
                        // Success therefore needs silenceTime milliseconds with no change, checked
                        // every 500 ms.
                        if (!oldDump.equals(newDump))
                        {
                            tsLastChaneOfUI = System.currentTimeMillis();
                        }
                        if ((System.currentTimeMillis() - tsLastChaneOfUI) >= silenceTime)
                        {
                            getSt().setFound(true);
                            getSt().setStatus(true);
                            break;
                        }
                        // Each poll is compared with the one just before it, not with the first
                        // dump.
                        oldDump = newDump;
                    }
                }
            }
            else
            {
                buildErrorMessage("Timeout too short for the requested silent time");
            }

            // This uses the same flag combination as sync: 7 when report images are enabled, 5
            // otherwise.
            return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Failed to synch UI", DEFAULT_BUILD_RESPONSE);
        }
    }

    @Override
    public Map<String, ?> launch(String bundleId, boolean instrument, boolean exactPath)
    {
        return nativeLaunch(bundleId, instrument, exactPath);
    }

    public Map<String, ?> launch(String bundleId, Map<String, ?> clearData)
    {
        try
        {
            checkStop();
            setCommandLogLine(getSt(), "Launch " + bundleId);
            ExecutionContext context = createExecutionContext();

            // The raw cast passes clearData to OpenApplicationCommand without any element type checks.
            return executeCommand(new OpenApplicationCommand(context, bundleId, (Map) clearData, 5));
        }
        catch (InternalException e)
        {
            return buildExceptionResponse(e, e.getMessage());
        }
        catch (Throwable e)
        {
            return buildExceptionResponse(e, "Launch Application Command Failed.");
        }
    }

	public Map<String, ?> getVisualDump(String type) {
		try {
			checkStop();
			setCommandLogLine(getSt(),"Get visual dump: " + type);	
			DumpType dumpType = null;
			if (type.equalsIgnoreCase("web")) {
				dumpType = DumpType.WEB;
			} else if (type.equalsIgnoreCase("native")) {
				dumpType = DumpType.APP;
			} else if (type.equalsIgnoreCase("non-instrumented")) {
				dumpType = DumpType.OUT_APP;
			} else {
				throw new InternalException(null, "Dump type is not supported: " + type,
						InternalException.USER_INPUT_ERROR);
			}
			
			Document document = DumpWriter.toXmlDocument(DeviceDumps.getDump(dumpType, (Device) getUiHandler(), defaultWebView), false);
			getSt().setText(com.torlelin.imagestudio.model.FileUtils.toString(document));
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable e) {
			return buildExceptionResponse(e,"Failed to get visual dump.");
		}
	}

	public Map<String, ?> startActivity(
			String activity,
			String orientation,
			String desiredCapabilities,
			String reinstallApplication,
			String reinstallApplicationBundleId,
			String reinstallApplicationVersion,
			String applicationName,
			String bundleName,
			boolean kill,
			long timeout) {
		
		try {
			checkStop();
			setCommandLogLine(getSt(),"start activity " + activity + "/" + orientation);

			getUiHandler().configure(activity, orientation, desiredCapabilities, reinstallApplication, reinstallApplicationBundleId,
					reinstallApplicationVersion, applicationName, bundleName, kill, timeout);
			
			getSt().setStatus(true);
		} catch (Throwable e) {
			return	buildExceptionResponse(e,"Failed to start activity ");	
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	private boolean verifyDeviceConnected(String appTitle) {
		
		if (appTitle == null) {
			log.warn("on verifyDeviceConnected: appTitle is null");
			return false;
		}
		try {
			return verifyAppTitle(getAppTitle());
		} catch (Exception e) {
			log.warn("on verifyDeviceConnected: return verifyAppTitle(getAppTitle()) throw exception");
			return false;
		}
	}

	private Map<String, ?> nativeLaunch(String target, boolean instrumented, boolean relaunch) {
		try {
			checkStop();
			setCommandLogLine(getSt(),"Launch native activity / URL " + target);			
			// The target is trimmed before the browser check, so a null target throws here and
			// reaches the catch block, which returns a failure response.
			target = target.trim();
			// A target that names a supported browser on a Device goes to hybridGet, skipping the
			// blacklist check and the monitored-application list.
			if (getUiHandler() instanceof Device) {
				if (AppUtils.isSupportedBrowser(target, (Device)getUiHandler())) {
					return hybridGet(target, relaunch, instrumented);
				}
			}
			if (target!=null){
				if (AppUtils.matchesKnownApp(target)) {
					throw new InternalException(null, Resources.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
				}
				// Only the part before the first "/" is recorded, with any leading "cloud:"
				// removed; for example "cloud:com.app/.Main" records "com.app".
				String appName=target.split("/")[0];
				if(appName.startsWith("cloud:")){
					appName=appName.substring("cloud:".length());
				}
				// monitoredApplications starts as null and nothing in this class assigns it, so
				// this add depends on a value set outside the class.
				monitoredApplications.add(appName);
				
			}
			setCommandLogLine(getSt(),"Launch native activity " + target);
			
			
			boolean elementExists = false;	
			
			boolean searchElement = false;
			DeviceDriver ui = getUiHandler();
			if (ui instanceof ExtendedDeviceController) {
				// A "zone:element" target switches to element-based launch only when
				// checkZoneAndElement accepts the pair; a "search:" zone also sets searchElement,
				// which takes priority. Targets that start with "cloud:" always go to invoke.
				if (target.contains(":")) {
					if(!target.startsWith("cloud:")) {
						String zone = target.split(":")[0];
						String element = target.split(":")[1];
						if (zone.equalsIgnoreCase("search")) {
							searchElement = true;
						}
						try {
							checkZoneAndElement(zone, element);
							// Any exception from checkZoneAndElement is dropped, leaving
							// elementExists false and sending the target to invoke.
							elementExists = true;
						} catch (Exception e) {}
					}
				}
			}
			if (searchElement) {
				String searchValue = target.split(":")[1];
				((ExtendedDeviceController)ui).searchAndOpen(searchValue, true);
			} else if (elementExists) {
				launchUsingElement(target, relaunch);
			} else {
				ui.invoke(target, ArgumentMap.create().put("instrumented", instrumented).put("relaunch", relaunch));
			}
			// WP8 devices also wait for the active window before the screen is captured.
			if(ui.getDeviceType() == DeviceType.WP8) {
				winActiveWait(getSt());
			}
			// With stopOnCaptureProp set, the screen may be null when CAPTURE_DEVICE_SCREEN is
			// off.
			getSt().setScreen(getScreen(true));
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {	

			log.warn("Failed to launch activity / URL "+target,t);
			setCommandLogLine(getSt(),"Failed to launch activity / URL "+target);
			getSt().setStatus(false);
			return buildExceptionResponse(t, "Failed to launch activity / URL");
		}
	}
	
	private void launchUsingElement(String target, boolean relaunch) {
	
		DeviceDriver ui = getUiHandler();
		// A failed relaunch is only printed; the search for the element still runs afterward.
		if (relaunch) {
			try {
				((ExtendedDeviceController)ui).launchElement(target);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Screens taller than 1500 pixels use the longer 3000 ms pause after each HOME gesture or
		// swipe; all other screens use 1000 ms.
		int subtract = ui.getScreenSize().height > 1500 ? 1 : 0;
		
		boolean opennedFirstScreen = false;
		
		String zone = target.split(":")[0];
		String element = target.split(":")[1];
		RecognitionMethod Method = checkZoneAndElement(zone, element);
		// First pass: up to four tries, each waiting up to 2000 ms for the element and then
		// pressing HOME before the next try.
		for(int i = 0;i<4;i++){
			checkStop();
			
			getSt().setElement(waitForElementInt(zone, element, 0, 2000, getWindow(), Method, 0, null, textColor, null));
			if(getSt().getElement()!=null){	
				internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
				ThreadWaits.sleep(2000L);
				getSt().setCompleted(true);
				opennedFirstScreen = true;
				getSt().setStatus(true);
				getSt().setCompleted(true);
				break;
			}
			// Only the first entry of the result is read; a screen whose text, once all whitespace
			// is removed, contains "123" ends the first-screen search after a single HOME gesture.
			String src = OcrHelper.getInstance().readText(getScreenInFullQuality(false).getImage(), getWindow(), ocrZoom, ocrProcessAll, true, ocrTrainingPath, "0xFFFFFF", 15, null, language);
			if (src.replaceAll("\\s+", "").contains("123")) {
				ui.performGesture("{HOME}", getAppTitle(), currentWindowId , true, keySendDelay, keyToKeyDelay);
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
				break;
			} else {
				ui.performGesture("{HOME}", getAppTitle(), currentWindowId , true, keySendDelay, keyToKeyDelay);
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
			}
		}
		
		// Second pass runs only when the first pass never found the element: up to four swipes to
		// the right, looking again before each swipe.
		if (!opennedFirstScreen) { // swipe through the screens looking for the element
			for (int i = 0;i<4;i++) {
				checkStop();
				getSt().setElement(waitForElementInt(zone, element, 0, 2000, getWindow(), Method, 0, null, textColor, null));
				if (getSt().getElement() != null) {
					internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
					ThreadWaits.sleep(2000L);
					getSt().setStatus(true);
					getSt().setCompleted(true);
					break;
				}
				swipeOperation(getWindow(), "Right", 0, 1000L);
				
				ThreadWaits.sleep(subtract != 0 ? 3000L : 1000L);
			}
		}
	}
	
	private Frame2 getScreenInFullQuality(boolean turboModeEnabled) {
		DeviceDriver ui = getUiHandler();
		if (!turboModeEnabled) {
			return ui.getDeviceScreen();
		} else
			return getScreenFrom(ui, turboModeEnabled);
	}	
	
	private Frame2 getScreen(boolean stopOnCaptureProp) {
		return getScreenFrom(getUiHandler(), stopOnCaptureProp);
	}

	private Frame2 getScreenFrom(DeviceDriver ui, boolean stopOnCaptureProp) {
		Assertions.notNull(ui, "Cannot get screen of null device", log);
		// Returns null without touching the device when capture is disabled by configuration.
		if (stopOnCaptureProp && !AppConfiguration.getInstance().getBoolean(ProjectProperty.CAPTURE_DEVICE_SCREEN)) {
			return null;
		}
		
		// SLOW adds a fixed one-second pause before every capture.
		if (speed == FrameRateLimiter.SLOW) {
			ThreadWaits.sleep(1000L);
		}
		
		// Every speed except FAST passes true to getScreen.
		Frame2 result = ui.getScreen(speed != FrameRateLimiter.FAST);
		
		// Records the size of the last captured image so later code can use it; a null frame or
		// null image keeps the previous size.
		if (result != null && result.getImage() != null) {
			deviceScreenDimension = new Dimension(result.getImage().getWidth(), result.getImage().getHeight());			
		}

		return result;
	}

	public Map<String, ?> setSpeed(String value) {
		try {
			Map<String, Object> m = new HashMap<>();
			m.put("timeout", clickTimeout);
			m.put("logLine","Set speed: " + value);
			m.put("status",true);
			
			// valueOf throws on any name other than FAST, NORMAL or SLOW, or on null; that failure
			// becomes the exception response and leaves speed unchanged.
			speed = FrameRateLimiter.valueOf(value.toUpperCase());
			
			return m;
		} catch (Throwable e) {return buildExceptionResponse(e, "Failed to send speed, value should be: FAST,NORMAL or SLOW");}
	}
	
	public Map<String, ?> setRedToBlue(boolean value) {
		try {
			Map<String, Object> m = new HashMap<>();
			m.put("logLine","Set red to blue: " + value);
			m.put("status",true);
			getUiHandler().setRedToBlue(value);
			return m;
		} catch (Throwable e) { return buildExceptionResponse(e, "Failed to set redToBlue");}
	}

	public Map<String, ?> hybridWaitForPageLoad(int timeout) {
		setCommandLogLine(getSt(), "Wait for web page to load, timeout: " + timeout);
		DeviceDriver disp = getUiHandler();
		
		try {
			// A false result reports the page as not loaded; an exception reports the same failure
			// with a different message. Both still build a normal response.
			if (disp.waitForApp((String) null, (long)timeout)) {
				getSt().setText("Page has loaded");
				getSt().setStatus(true);
			} else {
				getSt().setErrorMessage("Page has not completely loaded");
				getSt().setStatus(false);
			}
		} catch (Throwable t) {
			getSt().setStatus(false);
			getSt().setErrorMessage("Failed to wait for hybrid page to load");
		}
			
		return buildResponse(DEFAULT_BUILD_RESPONSE);	
	}
	
	@Override
	public Map<String, ?> resetDeviceBridge() {
		return resetDeviceBridge(null);
	}
	
	@Override
	public Map<String, ?> resetDeviceBridge(String selector) {
		HashMap<String,Object> m = new HashMap<>();		
		checkStop();
		log.warn("Reset device bridge: No action preformed. this command is deprecated");
		m.put("logLine", "Reset device bridge: This command is DEPRECATED and will be removed in upcoming versions");
		m.put("status", true);
		return m;	
	}
	
	public Map<String, ?> simulateCapture(String filePath) {
		checkStop();
		setCommandLogLine(getSt(), "Simulate capture " + filePath);
		try {
			String localFilePath = getLocalPathFromClientPath(filePath);
			getUiHandler().simulateCapture(localFilePath);
		} catch (Exception e) {
			return buildExceptionResponse(e,"Failed to simulate capture");
		}
		
		getSt().setStatus(true);
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	
	public Map<String, ?> setLanguage(String value) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("logLine", "Set language to: " + value);
		m.put("status", true);
		boolean success = true;
		// A null language skips the license check and sets the language to the result of
		// checkEmptyZoneName(null).
		if (value != null && !LicenseManager2.getInstance().isFeatureAllowed(value, "clientID:General:UI")) {
			m.put("errorMessage", "Your license doesn't support " + value + " language");
			m.put("status", false);
			success = false;
		}
		String val = checkEmptyZoneName(value);
		// A refused license leaves the current language unchanged.
		if (success) {
			language = val;
		}
		return m;
	}
	
	@Deprecated
	public synchronized Map<String, ?> pingServer() {
		
		HashMap<String,Object> m = new HashMap<>();
		m.put("status", true);
		m.put("pong", true);
		return m;
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort() {
		return getAvilableAgentPort(null);
	}

	@Deprecated
	public synchronized Map<String, ?> getAvailableAgentPort(String deviceType) {
		return getAvilableAgentPort(deviceType);
	}

	@Deprecated
	private synchronized Map<String, ?> getAvilableAgentPort(String deviceType) {
		CommandResult2 commandResult = new CommandResult2();
		
		HashMap<String,Object> m = new HashMap<>(); 
		m.put("status", true);
		
		try {
						
			if(deviceType != null){
				// Used only to check the type: any name that is not a LicenseFeature throws and
				// returns "Unknown device type".
				LicenseFeature.valueOf(deviceType.toUpperCase());
			}
			
			int unreservedPort = AgentManager.getInstance().getAgentPort();
			
			// -1 means no free port; it is still returned in "port".
			if (unreservedPort != -1) {
				m.put("logLine", "Available agent port: "+unreservedPort);
			} else {
				m.put("logLine", "No available agent Port");
			}
			
			m.put("port", unreservedPort);
			
		}catch (Throwable t) {
			commandResult.setStatus(false);
			return buildExceptionResponse(t,"Unknown device type: "+deviceType);
		}

		return m;
	}
	
	@Override
	public synchronized Map<String, ?> addDevice(
			String serialNumber,
			String deviceAlias) {
		setCommandLogLine(getSt(),"Add / reserve device");
		getSt().setStatus(true);
		Map<String, Object> map = new HashMap<>(); 
		try {
			checkStop();
			// A device that is already owned is only renamed here; device lookup runs only for a
			// serial number that is not yet owned.
			if (!ownsDeviceBySN(serialNumber)){
				// On OS X the simulator path is tried first; a non-null answer, including a
				// failure response, is returned without trying real devices.
				Map<String, ?> ans = addDeviceIfIosSimulator(serialNumber, deviceAlias);
				if(null != ans){
					log.debug("add device - got result for simulator");
					return ans;
				}
				
				log.debug("add device - not simulator");
				
				// Serial numbers are matched in lower case in the device query.
				CommandResult result = DeviceFinder.getInstance().findDevice("@serialnumber='" + serialNumber.toLowerCase() + "'", deviceAlias, clientID);
				if (result.isSuccess()){
					Map<String, Object> resultMap = result.toMap();
					map.putAll(resultMap);
					loginfo("Device "+serialNumber+" added. Device name: "+ DeviceManager.getInstance().getDeviceBySerial(serialNumber).getDeviceInfo().toString());
				}else{
					throw new InternalException(null,result.getErrorMessage(),InternalException.INTERNAL_ERROR);
				}

			}else {
				Device d = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
				deviceAlias = DeviceManager.getInstance().generateDeviceName(d, deviceAlias);
				d.getDeviceInfo().setName(deviceAlias);
				appTitle = d.getFullName();
				
				map.put("name", d.getDeviceInfo().toString());								
				map.put("sn", serialNumber);
				loginfo("Device "+serialNumber+" already added. Device name: "+ d.getDeviceInfo().toString());
			}
			
			getSt().setCompleted(true);
			
			
			// The device fields are added after the response is built, so any key they share with
			// the base response replaces it.
			Map<String, Object> retVal = buildResponse(DEFAULT_BUILD_RESPONSE);
			retVal.putAll(map);
			return retVal;
		} catch (Throwable e) {
			getSt().setStatus(false);
			return	buildExceptionResponse(e,"Add device failed");
		}
	}
	
	private Map<String, ?> addDeviceIfIosSimulator(String serialNumber, String deviceAlias) {
		
		if(Platform2.isNotOsx()){
			log.trace("add device if simulator - not OSX - simulator isn't supported");
			return null;			
		}
		
		try {
			if(SimulatorReleaser.INSTANCE.addSimulator(serialNumber, deviceAlias)){
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			}else{
				// Null means "not a simulator", so addDevice goes on to search for a real device.
				return null;
			}
		} catch (Exception e) {
			return buildExceptionResponse(e, "Failed to add simulator");
		}		
	}
	
	
	
	public Map<String, ?> getCounter(String counterName) {
		setCommandLogLine(getSt(),"Get counter: " + counterName);
		getSt().setStatus(true);
		Map<String, Object> map = buildResponse(DEFAULT_BUILD_RESPONSE);
		DeviceDriver d = getUiHandler();
		try {
			String value = d.getStatus(counterName, d.getCounterValue(counterName));
			map.put("text", value);
		} catch (Throwable t) {
			getSt().setStatus(false);
			return buildExceptionResponse(t, "Get counter '" + counterName + "' failed");
		}
			
		return map;	
	}
	
	public Map<String, ?> startMonitor(String appName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("logLine", "Start monitor: " + (appName == null ? "" : appName));
		map.put("status", true);
		
		// An appName ending in ":battery" starts energy monitoring only and leaves the regular
		// monitoring data untouched.
		if(null != appName && appName.endsWith(":battery")){
			
			try {
				startEnergyMonitoring(appName);
				return map;
			} catch (Exception e) {
				return buildExceptionResponse(e, "Failed to start Energy monitoring");
			}
			
		}
		
		try {
			resetMonitoringData();
			if (appName != null && !appName.isEmpty())
				monitoredApplications.add(appName);
		}catch (RuntimeException e) {
			throw new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
		}

		try {
			String serialNumber = deviceGenericInfo.getSerialNumber();
			// The device alias is set to appName, which may be null.
			DeviceManager.getInstance().getDeviceBySerial(serialNumber).setAlias(appName);
		} catch (Throwable t) {
			return buildExceptionResponse(t,"Failed to start monitoring for app: " + appName);
		}
		
		return map;
	}
	
	
	/**
	 * @param appNameAndMetric in the format of <application>:<metric>;
	 *  only the <b>battery</b> metric is supported
	 */
	private void startEnergyMonitoring(String appNameAndMetric) {
		
		// Assumes the name contains ":"; without it, split[1] throws
		// ArrayIndexOutOfBoundsException. Text after a second ":" is ignored.
		String[] split = appNameAndMetric.split(":");
		
		String appName = split[0];
		String metric = split[1];
		
		if(! ("battery".equals(metric))){
			String errorMessage = "Unsupported metric '" + metric + "' for application '" + appName + "'";  
			log.warn(errorMessage);
			throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
		}
		
		String serialNumber = deviceGenericInfo.getSerialNumber();
		
		EnergyCsvManager monitoringData;
		
		
		
		// One EnergyCsvManager is kept per serial number, so starting again on the same device
		// uses the same manager.
		if(energyMonitoringData.containsKey(serialNumber)){
			monitoringData = energyMonitoringData.get(serialNumber);			
		}else{
			
			Device device = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
			monitoringData = new EnergyCsvManager(device);
			energyMonitoringData.put(serialNumber, monitoringData);
		}
		
		monitoringData.startEnergyMonitoring(appName);		
	}
	
	private boolean validateProperty(String propName, String propValue) {
		if ("date".equalsIgnoreCase(propName)) {
			return validateDateProperty(propValue);
		} else if ("time".equalsIgnoreCase(propName)) {
			return validateTimeProperty(propValue);
		}
		return true;
	}

	private boolean validateTimeProperty(String time) {
		// Non-lenient parsing rejects out-of-range values such as "25.00". Trailing text after a
		// valid prefix is still accepted by parse.
		String timeFormat = "HH.mm";
		String message = "Time is invalid. Please use valid time in format "
				+ timeFormat.toUpperCase();
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
			dateFormat.setLenient(false);
			dateFormat.parse(time);
		} catch (ParseException e) {
			getSt().setErrorMessage(message);
			log.warn(message);
			return false;
		}
		return true;
	}

	private boolean validateDateProperty(String date) {
		String dateFormat = "dd.MM.yyyy";
		String message = "Date is invalid. Please use valid date in format "
				+ dateFormat.toUpperCase();
		// "/" is accepted as a separator; for example "31/12/2020" becomes "31.12.2020" before
		// parsing.
		date = date.replace('/', '.');
		try {
			SimpleDateFormat dateFormatObj = new SimpleDateFormat(dateFormat);
			dateFormatObj.setLenient(false);
			dateFormatObj.parse(date);
		} catch (ParseException e) {
			getSt().setErrorMessage(message);
			log.warn(message);
			return false;
		}
		return true;
	}

	public Map<String, ?> setLanguagePropertiesFile(String filePath) {
		CommandResult2 commandResult = new CommandResult2();
		// This command reports through its own CommandResult2 rather than the shared status
		// object.
		disableSt();
		
		setCommandLogLine(commandResult,"Set language properties file to: " + filePath);
		commandResult.setStatus(true);
		
		try {		
			languageProperties.loadPropertiesFile(filePath);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(commandResult, t,"Failed to read properties file: " + filePath);
		}	
		return buildResponseWithSt(commandResult, DEFAULT_BUILD_RESPONSE);
	}
	
	@Override
	public Map<String, ?> closeKeyboard() {
		setCommandLogLine(getSt(),"Close keyboard");
		getSt().setStatus(true);
		// The screen is captured before the keyboard is reset.
		getSt().setScreen(getScreen(true));
		try {
			checkStop();
			getUiHandler().reset();
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to execute close keyboard");	
		}
		
		return buildResponse(DEFAULT_BUILD_RESPONSE);		
	}
		
	public Map<String, ?> setMonitorTestState(String status) {
		setCommandLogLine(getSt(),"Set monitor test state: " + status);
		getSt().setStatus(true);
		getUiHandler().setMonitorTestState(status);
		return buildResponse(DEFAULT_BUILD_RESPONSE);				
	}
	
	public Map<String, ?> setWebAutoScroll(boolean autoScroll) {
		setCommandLogLine(getSt(),"Web auto scroll set to: " + autoScroll);
		getSt().setStatus(true);
		webAutoScroll = autoScroll;
		return buildResponse(DEFAULT_BUILD_RESPONSE);	
	}
	
	public Map<String, ?> setMonitorPollingInterval(int pollingInterval) {
		setCommandLogLine(getSt(),"Set monitor polling interval: " + pollingInterval);
		getSt().setStatus(true);
		getUiHandler().setPollingInterval(pollingInterval);
		return buildResponse(DEFAULT_BUILD_RESPONSE);				
	}
	
	public Map<String, ?> setDefaultWebView(String uiLocator) {
		setCommandLogLine(getSt(),"Set default WebView locator: " + uiLocator);
		getSt().setStatus(true);
		// An empty locator clears the default WebView, so dumps go back to the device default. A
		// null locator throws.
		if(uiLocator.isEmpty()){
			defaultWebView = null;
		}else{
			defaultWebView = uiLocator;
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}	
	
		
	public Map<String, ?> getClientConfigurationFromUI() {
		try {
			setCommandLogLine(getSt(),"Get client configuration from UI");
			String[] configuration = controllerUI.promptConfiguration();
			getSt().setConfiguration(configuration );
			getSt().setStatus(true);
			return buildResponse(DEFAULT_BUILD_RESPONSE);
		} catch (Throwable t) {
			return buildExceptionResponse(t,"Failed to get client configuration.");	
		}
	}
	
	@Override
	public Map<String, ?> lockPreReservedDevice(int timeoutMs) {
		int millisSleep = 2500;
		int triesCount = 0;
		long t0 = System.currentTimeMillis();
		boolean isReady = CloudServerController.CONTROLLER.isReady();
		while (!isReady) {
			log.debug("lockPreReservedDevice : Trying to connect to the cloud server, waiting " + millisSleep + "ms to retry.");
			if (System.currentTimeMillis() - t0 > timeoutMs) {
				log.debug("Couldn't connect to cloud server after " + timeoutMs + ", continue without connection.",null);
				break;
			}
			ThreadWaits.sleep(millisSleep);
			isReady = CloudServerController.CONTROLLER.isReady();
		}
		Map<String, ?> map = null;
		
		String serialNumber = ProjectManager.getInstance().getHeadlessDevice();
		if (serialNumber == null || serialNumber.isEmpty()) {
			throw new InternalException(null, "Pre reserved device not found", InternalException.DEVICE_INTERACTION);
		}
		map = lockDevice("@serialnumber='" + serialNumber + "'");
		boolean lockStatus = (boolean) map.get("status");
		if (lockStatus == false) {
			releaseController();
			log.debug("Can't init device with serialNumber=" + serialNumber,null);
		}
		return map;
	}
	
	@Override
	public Map<String, ?> lockDevice(String query) {		
		CommandResult2 st = new CommandResult2();
        disableSt();
		checkStop();
		setCommandLogLine(st, "Lock Device by query: " + query);
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		CommandResult tempSt;
		resultMap.put("logLine", st.getLogLine());
		resultMap.put("status", false);
		try {
			duringLockDevice  = true;
			tempSt = DeviceFinder.getInstance().findDevice(query, null, clientID);
			resultMap.putAll(tempSt.toMap());
			if ((Boolean) resultMap.get("status")) {
				tryToLockDevice(resultMap, tempSt, st);
			}
            setSt(null);
		} catch (InternalException ex) {
			if (ex.getCause() instanceof XPathExpressionException) {
				resultMap.put("errorMessage", "Exception while compiling xpath");
				resultMap.put("validXPath", false);
				return resultMap;
			}
            return buildInternalExceptionResponse(st, ex, "Failed to lock device");

        } catch (Throwable t) {
            return buildExceptionResponseWithSt(st, t, "Failed to lock device");
		}
		finally {
			duringLockDevice  = false;
		}
        return resultMap;
	}

	private void tryToLockDevice(HashMap<String, Object> resultMap, CommandResult tempSt, CommandResult2 st) {
        waitForDeviceLock.lock();
        try {
			if (clientID!=null) {
				if (!clientID.toLowerCase().startsWith("localport")) {
					if (!verifyAppTitle(tempSt.getDeviceName())) {
					    log.warn("failed to try to lock a device");
						return;
					}
				}
			}
			DeviceDriver deviceUiHandle = com.torlelin.image.DeviceManager.getInstance().getDevice(tempSt.getDeviceName());
			if (null == deviceUiHandle || !(deviceUiHandle instanceof Device)) {
				return;
			}
			Map<String, ?> result = setDevice(tempSt.getDeviceName());
			Object status = result.get("status");
			if (status == null || !(Boolean.TRUE.equals(status))) {
				Object err = result.get("errorMessage");
				Object cause = result.get("cause");
				if (err != null) {
					throw new InternalException(null, err.toString(), InternalException.DEVICE_INTERACTION);
				}
				throw new InternalException(null, "Could not set device.", InternalException.DEVICE_INTERACTION);
			}
			matchLicense(st);
			resultMap.put("status", true);
			st.setText(deviceGenericInfo.toString());
			addTextToResult(st, resultMap);
		} finally{
            waitForDeviceLock.unlock();
        }
	}

	private void matchLicense(CommandResult2 st) {
		String projectName = getClientId();
		ArrayList<String> deviceToRelease = new ArrayList<>();
		synchronized (activeDevicesSN) {
		for (Device d: DeviceManager.getInstance().getDevices()) {
			String sn = d.getDeviceInfo().getSerialNumber();
			if (sn == null || !ownsDeviceBySN(sn)) {
				continue;
			}
			switch (d.getDeviceType()) {
			case ANDROID:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.ANDROID, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case IOS_APP:
			case IOS:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.IPHONE, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case BB:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.BLACKBERRY, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			case WP8:
				if (!LicenseManager2.getInstance().hasLicense(LicenseFeature.WINDOWS_PHONE, projectName)) {
					deviceToRelease.add(d.getDeviceInfo().getName());
				}
				break;
			default:
				break;
			}
		}
		for (String deviceNameToRelease : deviceToRelease) {
			releaseDeviceRec(st, deviceNameToRelease, true, false, false);
		}
		}
	}
	

	@Override
	public Map<String, ?> releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
		CommandResult2 st = new CommandResult2();
        disableSt();
		releaseDeviceRec(st, deviceName, releaseAgent, removeFromList, releaseFromCloud);
		return buildResponseWithSt(st, INIT_OCR_PARAMS);
	}
	private void releaseDeviceRec(CommandResult2 st, String deviceName, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
		synchronized (activeDevicesSN) {
		if ("*".equals(deviceName)) {
			setCommandLogLine(st, "Release devices: " + "" + ", " + "release agent: " + releaseAgent + ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
			releaseDeviceRec(st, getAppTitle(), true, removeFromList, releaseFromCloud);
			boolean hasActiveDevice = !activeDevicesSN.isEmpty() || !everBoundDevicesSN.isEmpty();
			if (hasActiveDevice) {
				releaseDevices(removeFromList, releaseFromCloud);
			}
			st.setStatus(true);
			return;
		}
		
		if (releaseDeviceRecIfSimulator(deviceName, removeFromList)) {
			log.debug("Release device was handled for simulator");
			st.setStatus(true);
			return;
		}
		
		DeviceDriver deviceUiHandle = getUiHandler();
		if(deviceName!=null){
			if(deviceName.isEmpty()){
				if (deviceUiHandle != null && deviceUiHandle instanceof Device){
					deviceName = deviceUiHandle.toString();
					DeviceManager.getInstance().deactivate((Device) deviceUiHandle);
				}
			}
		}
		setCommandLogLine(st, "Release device: " + deviceName + ", " + "release agent: " + true + ", remove from devices list: " + removeFromList + ", release from cloud: " + releaseFromCloud);
		String sn = DeviceFinder.getInstance().releaseDevice(deviceName, removeFromList , releaseFromCloud);
		if (sn != null) {
			unbindDeviceBySN(sn);
			storedProperties.flushGroup(sn);
			if (appTitle != null && appTitle.equals(deviceName)) {
				resetAppTitle();
			}
		}
		if (deviceUiHandle != null && deviceUiHandle instanceof Device) {
			LicenseManager2.getInstance().releaseLicense(deviceUiHandle.getDeviceType(), clientID);
		}

		// if controlling device was just released, print an end log line
		if (getUiHandler() == null && deviceUiHandle instanceof Device) {
			showCommandLogLineOnReleasedDevice((Device) deviceUiHandle);
		}
		st.setStatus(true);
		return;
		}
	}

	private boolean releaseDeviceRecIfSimulator(String deviceName, boolean removeFromList) {
		if (Platform2.isNotOsx()) {
			log.trace("release device if simulator - not OSX - simulator isn't supported");
			return false;
		}
		return SimulatorReleaser.INSTANCE.release(deviceName, removeFromList);
	}

	private void resetAppTitle() {
		this.appTitle = null;
	}

	
	
	public Map<String, ?> exit() {
		return seeTestClose();
	}
	protected Map<String, ?> seeTestClose() {
		controllerUI.exit();
        setCommandLogLine(getSt() ,"Close SeeTest");
        getSt().setStatus(true);
        return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	@Override
	@Deprecated
	public Map<String, ?> pinch(boolean zoomIn, int x_, int y_, int amount) {
		return pinch(zoomIn, x_, y_, amount, false);
	}
	public Map<String, ?> pinch(boolean zoomIn, int x_, int y_, int amount, boolean horizontal) {
		setCommandLogLine(getSt(), "Pinch at x: " + x_ + ", y: " + y_ + ", in: " + zoomIn + ", horizontal: " + horizontal);
    	int x = x_;
    	int y = y_;
		try{
			boolean winActive = winActiveWait(getSt());
			int screenWidth = 200;
			int d = (amount + screenWidth) / 2 - 1;
	    	if( x==0 && y==0 ){
	    		// no point given: pinch at the middle of the screen
	    		Point p = p2cPoint(50);
		    	if(p!=null){
		    		x = p.x; 
		    		y = p.y;
		    	}else{
		    		x = 0; 
		    		y = 0;
		    		throw new Exception("Unable to perform pinch");
		    	} 
	    	}
	    	getSt().setScreen(getScreen(true));
	    	
	    	if(winActive == true){
				if (horizontal) {
					getSt().setStartPoint(new Point(x - d, y));
					getSt().setEndPoint(new Point(x + d, y));
				} else {
					getSt().setStartPoint(new Point(x, y - d));
					getSt().setEndPoint(new Point(x, y + d));
				}
				getSt().setPinchOut(!zoomIn);
				DeviceDriver device = getUiHandler();
				device.markPinch(getSt().getStartPoint(),getSt().getEndPoint(),true,zoomIn);
				boolean res = device.pinch(zoomIn,x, y, amount, horizontal);
				getSt().setPassed(res);
				getSt().setStatus(true);
				getSt().complete();
	    	}
		}catch(Throwable t){
            return buildExceptionResponse(t, "Failed to pinch at x: " + x + ", y: " + y);
		}
		
		return buildResponse(INIT_OCR_PARAMS | CHANGE_SCREEN_OPERATION | GET_MISSING_SCREEN);
	}
	private Point p2cPoint(int percent){
		DeviceDriver device = getUiHandler();
		Point point = null;
		BufferedImage image = device.getScreen(false).getImage();
		if(image!=null){
			int width = image.getWidth();
			int height = image.getHeight();
			point = new Point(width*percent/100,height*percent/100);
		}
		return point;
	}
	public Map<String, ?> getContextList(){
		CommandResult2 st = new CommandResult2();
        disableSt();
        setCommandLogLine(st, "Get context list");
		try {
			checkStop();
			DeviceDriver deviceDriver = getUiHandler();
			if(!(getUiHandler() instanceof Device)){
				return buildInternalExceptionResponse(getSt(),
						new InternalException(null, "Cannot get context list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");
			}
			AbstractDevice device = (AbstractDevice)deviceDriver;
			List<String> contextList = WebViewDumper.listWebViewTags(device);
			st.setLines(contextList.toArray(new String[0]));
			st.setStatus(true);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(st, t, "Failed to get context list", 0);
		}
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}
	@Override
	public Map<String, ?> getDevicesInformation(){
		CommandResult2 st = new CommandResult2();
        disableSt();
        setCommandLogLine(st, "Get devices information");
		try {
			checkStop();
			st.setText(DeviceListBuilder.documentToString(DeviceListBuilder.buildDevicesDocument()));
			st.setStatus(true);
		} catch (Throwable t) {
			return buildExceptionResponseWithSt(st, t, "Failed to get devices information", 0);
		}
		return buildResponseWithSt(st, DEFAULT_BUILD_RESPONSE);
	}
	public Map<String, ?> getInstalledApplications(){
		setCommandLogLine(getSt(), "Get applications installed on the current device");	
		DeviceDriver deviceDriver = getUiHandler();
		// check if controlling device
		if(!(deviceDriver instanceof Device)){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Cannot get application list when no device has been set as active", InternalException.USER_INPUT_ERROR), "");
		}
		Device device = DeviceManager.getInstance().getOrCreateDevice(getAppTitle());
		if (!device.isRotated()){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Cannot get application list without USB connection", InternalException.USER_INPUT_ERROR), "");
		}
		try {
			checkStop();
			List<String> apps = deviceDriver.getAppList();
			getSt().setLines(apps.toArray(new String[0]));
			if(apps!=null) {
				getSt().setText("");
				for (String app : apps){
					getSt().setText(getSt().getText() + "\n" + app + ";");
				}
			}
			getSt().setStatus(true);
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get applications installed on device");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	public Map<String, ?> getCurrentApplicationName() {
        setCommandLogLine(getSt(), "Get the application name of the current running activity");
		Device device = DeviceManager.getInstance().getOrCreateDevice(getAppTitle());
		if (!device.isRotated()){
		    		return buildInternalExceptionResponse(getSt(),
								new InternalException(null, "Can not get application name without USB connection", InternalException.USER_INPUT_ERROR),
								"Can not get application list without USB connection");
		}
		try {
			checkStop();
			ActivityInfo activityInfo= getUiHandler().getRecorder();
			
			getSt().setText(activityInfo.getPackageName());
			String activity = activityInfo.getActivityName();
			if(activity!= null && !activity.isEmpty()) {
				getSt().addProperty("Current Activity", activity);
			}
			if(getSt().getText() == null) {
				getSt().setText("");
		}
			getSt().setStatus(true);
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get applications installed on device");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	
	public Map<String, ?> runLayoutTest(String layoutFileName) {
        setCommandLogLine(getSt() ,"Run Layout Test " + layoutFileName);	
		if(layoutFileName.isEmpty()){
			return buildInternalExceptionResponse(getSt(),
					new InternalException(null, "Can not validate layout, No layout file defined", InternalException.USER_INPUT_ERROR), "No layout file defined");
		}
		try {
			checkStop();
			LayoutTest layoutTest = new LayoutTest();
			layoutTest.loadFromFile(layoutFileName);
			initLayoutTestElements(layoutTest);			
			Map<String, Map<String, ?>> relations = layoutTest.toMap();
			StringBuilder sb = new StringBuilder();
			sb.append("Running Layout test '").append(layoutTest.getName()).append("'\n");
			getSt().setStatus(true);
			for (Map.Entry<String, Map<String, ?>> relation : relations.entrySet()) {
				
				relation.getValue().remove("Layout");
				sb.append("Relation ").append(relation.getKey()).append(" = ").append(String.valueOf(relation.getValue())).append('\n');
				
				for(Map.Entry<String, ?> value: relation.getValue().entrySet()){
					if("Layout_elements".equals(value.getKey())) {
						continue;
					}
					getSt().setStatus(getSt().isStatus() & Boolean.valueOf(value.getValue().toString()));
				}
			}

			getSt().setText(new Gson().toJson(relations));
			getSt().setLines(sb.toString().split("\n"));
			layoutTest.drawElements(getScreen(false));
			if (!getSt().isStatus()) {
				getSt().setErrorMessage(new Gson().toJson(relations));
				getSt().setPassed(false);
			}
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to run layout validation");
		}
		
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	
	private void initLayoutTestElements(LayoutTest layoutTest) {
		Map<String, Map<ElementKey, ImageRegion>> imageMap = layoutTest.createImageMap();
		Rectangle getWindow = getWindow();
		lastNativeDump = null;
		lastDumpNonInstrumented = null;
		for (String action : imageMap.keySet()) {
			Map<ElementKey, ImageRegion> map = imageMap.get(action);
			for (ElementKey ek : map.keySet()) {
				String elements = ek.id;
				int index = ek.index;
				ImageRegion location;
				
				try{
					location = waitForElementInt(action,  elements, index, 100, getWindow, checkZoneAndElement(action, elements)
							,10, null, textColor, null);
				}catch(Exception e){
					location = null;
				}
				map.put(ek, location);
			}
		}
	}
	public Map<String, ?> hybridClearCache(boolean cookies, boolean cache){
		setCommandLogLine(getSt() ,"Hybrid Clear Cache");
		try {
			checkStop();
			DeviceDriver device = getUiHandler();
			getSt().setStatus(device.clearBrowserData(cookies, cache));
		} catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to clear device browser cookies and/or cache");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	public Map<String, ?> collectSupportData(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
											 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError, String imageFileConcernedInError) {
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,false, true, true);
	}
	@Override
	public Map<String, ?> collectSupportData(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
											 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError, String imageFileConcernedInError,
											 boolean collectLogs, boolean collectReport) {
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,false, collectLogs, collectReport);
	}
	
	private Map<String, ?> collectSupportDataInt(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
                                                 String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError,
                                                 String imageFileConcernedInError, boolean fullTest, boolean isZip, boolean withReport){
		return collectSupportDataInt(clientPathToSaveSupportInfo, clientPathToAppiumLog, serialNumber, projectPathConcernedInError, reportDirConcernedInError, imageFileConcernedInError,fullTest, isZip, withReport, true, false);
	}

	private Map<String, ?> collectSupportDataInt(String clientPathToSaveSupportInfo, String clientPathToAppiumLog,
			String serialNumber, String projectPathConcernedInError, String reportDirConcernedInError,
			String imageFileConcernedInError, boolean fullTest, boolean isZip, boolean withReport, boolean collectLog, boolean forceProjectPathConcernedInError){
		try {
			setCommandLogLine(getSt(), "Collect support data");	
			Device deviceController = null;
			DeviceDriver device = com.torlelin.image.DeviceManager.getInstance().getDevice(serialNumber);
			if (null == device) {
				throw new InternalException(null, "Failed to identify device " + serialNumber, InternalException.DEVICE_INTERACTION);
			}
            if (device instanceof Device) {
             	deviceController = (Device)device;
            }
			String localPathToDumpSupportInfo = SupportDataCollector.getSupportZipPath(clientPathToSaveSupportInfo);
			File appiumLogFile = null;
			if (!clientPathToAppiumLog.equals("")) {
				appiumLogFile = new File(clientPathToAppiumLog);
			} 
			SupportDataCollector.collectSupportData(
					fullTest, 
					new File(localPathToDumpSupportInfo), 
					appiumLogFile,
					deviceController,
					projectPathConcernedInError, 
					reportDirConcernedInError, 
					imageFileConcernedInError,
					NoOpHandler.getInstance(),isZip,withReport, collectLog, forceProjectPathConcernedInError);
			localPathToDumpSupportInfo = saveToHeadlessDirectory(new File(localPathToDumpSupportInfo));
            addExternalClientToLocalMachineMapping(clientPathToSaveSupportInfo, localPathToDumpSupportInfo);
            addAdditionalHeadlessInfo(getSt(), localPathToDumpSupportInfo);
            getSt().addProperty("source", getClientPathFromLocalPath(localPathToDumpSupportInfo));
			getSt().setStatus(true);
        } catch (Exception e) {
			log.error("Collect support data failed!", e);
            getSt().setStatus(false);
        } 
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	
	public Map<String, ?> addXPathListener(String type, String xpathValue) {
		XPathListenerConfig listenerConfig = new XPathListenerConfig();
		listenerConfig.type = type; 
		listenerConfig.xpath = valueToXPath(xpathValue, null);
		
		this.xpathListeners.put(type + ":"+ xpathValue, listenerConfig);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}
	
	public Map<String, ?> removeXPathListener(String key) {
		this.xpathListeners.remove(key);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}
	
	public Object getRemoteFile(String fileName, int waitForSeconds) {
		String absoluteFileName = convertToAbsolutePath(fileName);
		boolean isDir;
		File zippedReportFolder = null;
		File file = new File(absoluteFileName);
        long t0 = System.currentTimeMillis();
		try {
			boolean fileExist;
			do {
				fileExist = file.exists() && file.canRead();
				if (fileExist) {
					break;
				}
				Thread.sleep(20);
			} while (System.currentTimeMillis() - t0 < waitForSeconds);

			if (fileExist) {
				isDir = file.isDirectory();
				if (isDir) {
					zippedReportFolder = File.createTempFile("reportFolder", "zip");
					com.torlelin.utils.FileUtils.zip(file, zippedReportFolder);
					file = zippedReportFolder;
				}
				// files up to 10 MB are returned base64-encoded
				if (file.length() <= 10485760L) {
					FileInputStream fileInputStream = new FileInputStream(file);
					byte[] bs = IOUtils.toByteArray(fileInputStream);
					fileInputStream.close();
					return DatatypeConverter.printBase64Binary(bs);
				}
				throw new InternalException(null, "Remote file size is too big.", InternalException.INTERNAL_ERROR);
			}
            getSt().setErrorMessage("timeout waiting for file: " + absoluteFileName);
			getSt().setStatus(false);
		} catch (Exception e) {
            return buildExceptionResponse(e, "Failed to find file: " + absoluteFileName);

		} finally {
			FileUtils.deleteQuietly(zippedReportFolder);
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}
	
	public Map<String, ?> disableRecovery() {
		this.inRecovery = false;
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("status", true);
		return hashMap;
	}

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
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			Device device = (Device) uiHandler;
			device.startAudioPlay(audioPath);
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio start");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> stopAudioPlay() {
		loginfo("Stop audio playing");
		setCommandLogLine(getSt(), "Stop audio playing");
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			Device device = (Device) uiHandler;
			device.stopAudioPlay();
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio stop");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> waitForAudioPlayEnd(int timeOut) {
		loginfo("Wait for audio play to end");
		setCommandLogLine(getSt(), "Wait for audio play to end");
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(DEFAULT_BUILD_RESPONSE);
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
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> startAudioRecording(String path) {
		loginfo("Start audio recording, to: " + path);
		setCommandLogLine(getSt(), "Start audio recording, to: " + path);
		try {
			String audioRecording = createFileMapping(path);
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			Device device = (Device) uiHandler;
			device.startAudioRecording(audioRecording);
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio start");
		}
		return buildResponse(DEFAULT_BUILD_RESPONSE);
	}

	public Map<String, ?> stopAudioRecording() {
		loginfo("Stop audio recording");
		setCommandLogLine(getSt(), "Stop audio recording");
		String devName = null;
		try {
			DeviceDriver uiHandler = getUiHandler();
			if (uiHandler == null || !(uiHandler instanceof Device))
				return buildResponse(DEFAULT_BUILD_RESPONSE);
			Device device = (Device) uiHandler;
			devName = device.stopAudioRecording();
			getSt().setStatus(true);
		} catch (Throwable e) {
			return buildExceptionResponse(e, "Error during audio stop");
		}
		// Runs only after a successful lookup; with a null device name nothing is added.
		addAdditionalHeadlessInfo(getSt(), devName);
		return buildResponse(DEFAULT_BUILD_RESPONSE);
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
			if ((getUiHandler() != null) && (getUiHandler().getScreenSize() != null)) {
				resultMap.put("screen.width", Integer.toString((int) getUiHandler().getScreenSize().getWidth()));
				resultMap.put("screen.height", Integer.toString((int) getUiHandler().getScreenSize().getHeight()));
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

	final void doSaveImage(File displayFile, BufferedImage img) {
		try {
			// The image is written to a "##" suffixed sibling and then renamed, so a reader never
			// sees a half-written PNG under the final name.
			File tmpFile = new File(displayFile.getParent(), displayFile.getName() + "##");
			ImageUtils.writePng(img, tmpFile);
			log.debug("Done writing file: " + tmpFile);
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
		DeviceDriver driver = com.torlelin.image.DeviceManager.getInstance().getDevice(getAppTitle());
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

    public static void setOcrSupport(OcrSupport support) {
        ocrSupport = support;
    }

}
