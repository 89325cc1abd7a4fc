/*
 * Drives one iOS device or simulator for the studio. It opens and keeps an IosInjector connection
 * through a usbmux bridge or a remote agent's bridge. It turns taps, drags, pinches, typing and
 * hardware buttons into injector calls in device coordinates, launches and closes apps, and reads
 * UI dumps, pickers and counters. connectDevice builds the connection in reported steps, and
 * resetState reruns it whenever the injector is missing or closed; input methods such as
 * performTap, setRegion and drag call prepareInput for this before sending anything. The injector,
 * the bridge held in controlObject, the wake monitor and the running flag are shared state that
 * connectDevice, disconnect and close set and clear together, while landscape input and dumps pass
 * through toDeviceCoordinates or the frame rotation in dumpElements.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DevicePermission;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.IosLogCollector;
import com.torlelin.device.NativeElementAttributes;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.RotatedScaledRectTransform;
import com.torlelin.device.TriState;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.UiPortFactory;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.WakeController;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.ProvisionProfileException;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosVersions;
import com.torlelin.device.ios.SafariTabCache;
import com.torlelin.device.ios.SimulatorApp;
import com.torlelin.device.ios.KeyboardCoordinates;
import com.torlelin.device.ios.xcautomation.AlertHandlingRules;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.alert.AlertHandler;
import com.torlelin.image.agent.appiphone.alert.HandlingAction;
import com.torlelin.image.agent.appiphone.uinative.IosElementType;
import com.torlelin.image.agent.appiphone.uinative.NativeElement;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.XCTestUIElement;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.app.ActionType;
import com.torlelin.imagestudio.app.Analytics;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.audio.channel.AudioChannelManager;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;

import static com.torlelin.logging.assertions.Assertions.require;

/**
 * Several overridden methods here do something other than their names suggest: setOrientation sets
 * the image rate, setBrightness the screen quality, getPortNumber returns the major iOS version
 * and hasElement presses device buttons. Go by each body when changing callers.
 */
public class IosDevice extends BaseIosDevice implements IosAgentListener {

    private static Logger _log = Logger.getLogger(IosDevice.class);
    /**
     * Wake monitor, created by connectDevice step 3.6 only when none exists and the studio is not
     * in manual mode. wakeScreen delegates to it and throws when it is null on a real device
     * outside manual mode. disconnect and startDevice stop it without clearing it; close stops it
     * and sets it to null.
     */
    private WakeController monitor = null;
    /**
     * When true, performGesture sends the text one key at a time through sendKey instead of one
     * typeString call. setLandscapeLocked and setPaused store the negation of their argument here,
     * and isPaused and isLandscapeLocked return its negation.
     */
    private boolean instrumentedTypingDisabled = false;
    /**
     * Set by setTimeout and returned by getUptime. When positive, performSwipe sends three or more
     * taps through the injector's multi-tap click, using this value as the pause between taps;
     * zero keeps taps separate.
     */
    private int touchDelay = 0;
    /**
     * Whether the foreground app is known to be instrumented. launchViaBridge sets YES, and a
     * successful launchApplication resets it to UN_KNOWN.
     */
    private TriState instrumentedState = TriState.UN_KNOWN;
    private final SafariTabCache safariTabs = new SafariTabCache();
    /**
     * Image cache tuning that setCacheParameters sends to a remote agent on each connect; local
     * devices only log a warning.
     */
    private double cacheAgingFactor = 0.1;
    private int cacheXSlices = 10;
    private int cacheYSlices = 5;
    /**
     * With 10 by 5 slices the image has 50 cells, so the server limit is 50 * 200 = 10000 and the
     * client limit on the next line is 50 * 100 = 5000. Both are computed once at construction
     * from the slice fields, so changing the slices later leaves these limits as they were.
     */
    private int maxServerCacheSize = cacheXSlices * cacheYSlices * 200;
    private int maxClientCacheSize = cacheXSlices * cacheYSlices * 100;

    /**
     * Starts Offline, or Unknown for any host other than "usb". When the serial number is known,
     * it looks up the bridge in the registry and becomes Ready if that injector is already open.
     * Force-touch tracking follows the model's 6s-family flag, and nativeMode is true when the
     * audio channel manager has a channel for the serial.
     */
    public IosDevice(DeviceInfo d) {
        super(d);
        setDeviceStatus(DeviceStatus.Offline);
        if (!"usb".equals(d.getHost())) {
            setDeviceStatus(DeviceStatus.Unknown);
        }
        pendingTimeout = 6579;
        if (d.getSerialNumber() != null) {
            setControlObject(IosDeviceRegistry.getInstance().findDeviceBySerial(d.getSerialNumber()));
            if (this.isInjectorOpen()) {
                setDeviceStatus(DeviceStatus.Ready);
            }
        }
        if (null != d && null != d.getIosDevice()) {
            trackingEnabled = d.getIosDevice().isIPhone6sFamily();
        }
        nativeMode = AudioChannelManager.INSTANCE.hasChannel(d.getSerialNumber());

        _log.info("Device created: " + d);
    }

    @Override
    public String getAgentVersion() {
        return "IOS";
    }

    /**
     * Unknown counts as streaming too; it is the status the constructor gives to any host other
     * than "usb".
     */
    @Override
    public boolean isStreaming() {
        return getStatus() == DeviceStatus.Open
                || getStatus() == DeviceStatus.Ready
                || getStatus() == DeviceStatus.Unknown;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    /**
     * Takes a new bridge object and hands it to an existing injector. When the device is running,
     * it waits 2 s and calls connectDevice, which rebuilds only a missing or closed injector and
     * otherwise just wakes the screen. If that throws, an instrumented device launches the launch
     * agent and retries once. The method returns false only when this retry throws, and true
     * otherwise, including when nothing was retried.
     */
    @Override
    public boolean applyProperty(Object bridge, boolean async) {
        setControlObject(bridge);
        if (null != injector) {
            ((IosInjector) injector).setUsbmuxBridge(getIosBridge());
        }
        if (running) {
            try {
                ThreadWaits.sleep(2000);
                connectDevice(async);
            } catch (Exception e) {
                try {
                    if (!isNonInstrumented() && ensureLaunchAgent()) {
                        connectDevice(async);
                    }
                } catch (Exception e2) {
                    _log.warn("Could not init injector", e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Releases the device in IosDeviceManager and closes the injector before dropping the bridge
     * and the injector reference. A later connectDevice therefore starts from step 3.1 and looks
     * the bridge up again by serial number.
     */
    @Override
    public void disconnect() {
        super.disconnect();
        IosDeviceManager.releaseDevice(getDeviceInfo().getSerialNumber());
        if (null != getAgentInfo()) {
            getAgentInfo().close();
        }
        setDeviceStatus(DeviceStatus.Offline);
        setControlObject(null);
        injector = null;
        // The UI frame is unbound from the injector and the device.
        if (null != getDeviceState() && null != getDeviceState().getUiFrame()) {
            getDeviceState().getUiFrame().bindObjects(null, null);
        }
        if (monitor != null) {
            monitor.stop();
        }
    }

    @Override
    public IosInjector getAgentInfo() {
        return (IosInjector) injector;
    }

    /**
     * Returns false only for a license message or for a non-instrumented device whose mode switch
     * threw; every other path returns true. An open device with a screen state only refreshes its
     * UI port mode. A USB phone that usbmuxd no longer lists is set Ready without connecting.
     */
    @Override
    public boolean checkConnection() {
        UiPortFactory mode = UiPortRegistry.getInstance().getFactory(this);
        if (getStatus() == DeviceStatus.Open && getScreenState() != null) {
            switchMode(mode);
            return true;
        }
        if (!isHostConnectable(getDeviceInfo().getHost())) {
            setDeviceStatus(DeviceStatus.Ready);
            return true;
        }
        // When switchMode returns false without throwing, control falls through to the full
        // connect below.
        try {
            if (switchMode(mode)) {
                return true;
            }
        } catch (Exception e1) {
            // A provisioning-profile cause and an internal-exception cause are reported to the
            // user. A top-level InternalException is reported too, and if its message matches the
            // device-license pattern, the device is closed and false is returned.
            if (e1.getCause() != null && e1.getCause() instanceof ProvisionProfileException) {
                Reporter.reportStep("iOS SpringBoard configuration is invalid : " + e1.getCause().getMessage() + ", will launch iOSBridge", "Provision Profile Issue");
            } else if (e1.getCause() != null && e1.getCause() instanceof InternalException) {
                Reporter.reportError(e1.getCause().getMessage(), "Open device");
            } else {
                if (e1 instanceof InternalException) {
                    Reporter.reportError(e1.getMessage(), "Open device");
                    // The pattern is ".*" followed by the resource text, so a message that ends
                    // with that text matches.
                    String deviceLicenseMessage = ".*" + Resources.getString("device.license.message", ".*");
                    if (e1.getMessage() != null && e1.getMessage().matches(deviceLicenseMessage)) {
                        close();
                        return false;
                    }
                }
            }
            _log.warn("Failure. Could not open device " + getDeviceInfo(), e1);
            if (isNonInstrumented()) {
                return false;
            }
            // Instrumented devices get the launch agent started and, after 2 s, one more mode
            // switch. A throw from that second switch propagates out of this method.
            if (ensureLaunchAgent()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                switchMode(mode);
            }
        }

        // Connects synchronously (async false), marks the device Open and builds its screen. A
        // failure here only sets the Error status; the method still returns true.
        try {
            connectDevice(false);
            setDeviceStatus(DeviceStatus.Open);
            getDeviceState().initScreen();
        } catch (Exception e1) {
            _log.error(e1.getMessage(), e1);
            setDeviceStatus(DeviceStatus.Error);
        }
        BaseIosDevice.loadClickInterval();
        return true;
    }

    /** A USB phone is connectable while usbmuxd lists it (its bridge is live); simulators and cloud devices always are. */
    private boolean isHostConnectable(String host) {
        return !"usb".equals(host) || (getIosBridge() != null && !getIosBridge().isStale());
    }

    /**
     * Wraps the base startDevice, whose result says whether the device rebooted. Without a reboot
     * it only stops the wake monitor and returns that result. After a reboot there are two
     * recovery paths: one for non-instrumented devices that launch bundles themselves, and one
     * that restarts the launch agent. An interruption of the agent path's waits returns false.
     */
    @Override
    public boolean startDevice(long rebootTimeout) {
        long startTime = System.currentTimeMillis();
        boolean rebootDevice = false;
        try {
            rebootDevice = super.startDevice(rebootTimeout);
            if (monitor != null) {
                monitor.stop();
            }

            if (rebootDevice) {
                // Non-instrumented, bundle-launching devices try to unlock for up to 30 s, pausing
                // 3 s after each failed attempt. They also honour the overall rebootTimeout,
                // measured from the start of this method; 0 or less disables it. Example:
                // rebootTimeout 20000 ends with Error status and an InternalException after about
                // 20 s, while the 30 s unlock window is still open.
                if (isNonInstrumented() && supportsBundleLaunchOnDevice()) {
                    long unlockStartTime = System.currentTimeMillis();
                    long passcodeLockDetectionTimeout = 30 * 1000L;
                    boolean deviceUnlocked = false;
                    Exception passcodeLockedException = null;
                    while (unlockStartTime + passcodeLockDetectionTimeout > System.currentTimeMillis()) {
                        if (rebootTimeout > 0) {
                            if (startTime + rebootTimeout < System.currentTimeMillis()) {
                                setDeviceStatus(DeviceStatus.Error);
                                throw new InternalException(null, "Reboot timed out.", InternalException.DEVICE_INTERACTION);
                            }
                        }
                        try {
                            deviceUnlocked = unlockDevice();
                            if (deviceUnlocked) {
                                break;
                            }
                        } catch (Exception e1) {
                            // Only the last unlock exception is kept; it becomes the cause if the
                            // device never unlocks.
                            passcodeLockedException = e1;
                            _log.warn("Could not unlock device after reboot.", e1);
                        } finally {
                            if (!deviceUnlocked) {
                                ThreadWaits.sleep(3000);
                            }
                        }
                    }
                    // resetState rebuilds the injector. When the device was unlocked, one failure
                    // is retried after 5 s. A second failure, or any failure on a device still
                    // locked, sets Error and throws.
                    try {
                        resetState();
                    } catch (Exception e1) {
                        if (deviceUnlocked) {
                            _log.warn("Could not init injector after reboot. Retry.", e1);
                            ThreadWaits.sleep(5000);
                            try {
                                resetState();
                            } catch (Exception e2) {
                                _log.fatal("Could not init injector after reboot. Setting device status to Error and re-throwing.", e2);
                                setDeviceStatus(DeviceStatus.Error);
                                throw new InternalException(e2, "Could not init injector after reboot.", InternalException.DEVICE_INTERACTION);
                            }
                        } else {
                            _log.fatal("Could not unlock device after reboot. Probably the device is passcode-locked.");
                            setDeviceStatus(DeviceStatus.Error);
                            throw new InternalException(passcodeLockedException, "Could not unlock device after reboot. Probably the device is passcode-locked.",
                                    InternalException.DEVICE_INTERACTION);
                        }
                    }
                    // Ends on the home screen. The result of goToHomeScreen is ignored here and
                    // true is returned.
                    goToHomeScreen();
                    return rebootDevice;
                }

                // Agent path: waits 30 s for the rebooted device, then launches the launch agent
                // package. If that plain launch fails, ensureLaunchAgent installs and launches it.
                TimeUnit.SECONDS.sleep(30);
                boolean started = launchApp(DeviceUtils.launchAgentPackage) || ensureLaunchAgent();

                if (!started) {
                    throw new RuntimeException("Could not start iOS Agent on the device");
                }

                // rebootDevice is reused to hold whether the home screen was reached; false throws
                // instead of returning.
                rebootDevice = goToHomeScreen();

                if (!rebootDevice) {
                    throw new RuntimeException("Failed to go to Springboard / Bridge");
                }

                // A further 10 s pause comes before resetState rebuilds the injector.
                TimeUnit.SECONDS.sleep(10);

                resetState();
            }
        } catch (InterruptedException e1) {
            _log.error("Could not finish reboot sequence", e1);
            rebootDevice = false;
        }
        return rebootDevice;
    }

    @SneakyThrows
    public boolean ensureLaunchAgent() {
        // The agent ipa is read from bin/native/LaunchAgent.ipa under the process working
        // directory.
        File dir = new File(System.getProperty("user.dir"), "bin");
        File dir2 = new File(dir, "native");
        File ipa = new File(dir2, "LaunchAgent.ipa");

        boolean agentEnabled = false;

        // On versions at or above 8.41, the agent is resigned for this device and installed only
        // when it is neither installed nor running. Launching its bundle id then decides the
        // result.
        if (isVersionAtLeast(8.41)) {

            String bundleId = DeviceUtils.launchAgentPackage;
            if (!isAppInstalled("LaunchAgent", true) && !isAgentRunning(bundleId, true)) {

                // The bundle id is read back from the resigned ipa and used for both the running
                // check and the launch.
                File provisioned = provision(ipa, "LaunchAgent");
                bundleId = IosInstrumentation.resolveBundleId(provisioned);

                // a LaunchAgent that is already running is left as installed
                if (!isAgentRunning(bundleId, true)) {
                    installAgent(provisioned.getAbsolutePath(), false);
                }
            }

            if (!launchApp(bundleId)) {
                return false;
            }
            agentEnabled = true;
        } else {
            installAgent(ipa.getAbsolutePath(), false);
            installInstrumentedBrowser();

            if (launchApp(DeviceUtils.browserPackage)) {
                Thread.sleep(3 * 1000);
                applicationClose(DeviceUtils.browserPackage);
                agentEnabled = true;
            }
        }
        return agentEnabled;
    }

    /**
     * Unlike disconnect, close leaves controlObject in place, so the next connectDevice reuses the
     * bridge. It clears the wake monitor, the log collector, the Safari tab cache and the
     * injector, and sets running to false, so the next resetState creates a new injector and a new
     * monitor.
     */
    @Override
    public void close() {
        super.close();
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
        // Errors while cleaning or closing the log collector are ignored, so the rest of the
        // teardown still runs.
        if (null != screenshotSource) {
            try {
                screenshotSource.clean();
                screenshotSource.close();
            } catch (Exception e) {
            }
        }
        clearSafariTab();
        // Any Throwable from closing the injector is logged as a warning only.
        if (getAgentInfo() != null) {
            try {
                getAgentInfo().close();
            } catch (Throwable t) {
                _log.warn("Socket already closed", t);
            }
        }
        getDeviceState().setUiFrame(null);
        injector = null;
        running = false;
    }

    @Override
    public void setTimeout(long timeout) {
        // Math.toIntExact throws ArithmeticException for values outside the int range.
        touchDelay = Math.toIntExact(timeout);
    }

    @Override
    public long getUptime() {
        // Returns touchDelay, the value last given to setTimeout.
        return touchDelay;
    }

    /**
     * Taps count times at (x, y). With touchDelay above 0, three or more taps use the injector's
     * multi-tap click, with timeout as its delay and touchDelay as the pause. Otherwise each tap
     * is sent separately, with delay 100 and pause 0. Example: count 2, timeout 100 and touchDelay
     * 0 end in two onClick calls.
     */
    @Override
    public void performSwipe(String element, int row,
                             int x, int y,
                             int count, boolean timing, int timeout) {

        boolean shouldSendDoubleTap = count >= 3;
        if (touchDelay > 0)
            performTap(element, row, x, y,
                    count, timing, timeout, shouldSendDoubleTap, timeout, touchDelay);
        else
            performTap(element, row, x, y,
                    count, timing, timeout, false, 100, 0);
    }

    /**
     * Returns at once for count 0. Otherwise it refreshes the connection and wakes the screen,
     * waits 50 ms, converts the point for landscape and caps the hold time at 30000 ms. Without
     * multi-tap, a timeout of exactly 100 selects a plain onClick, and any other value a tap held
     * for timeout ms. Failures are rethrown as RuntimeException, and the click time is recorded
     * only after success.
     */
    public void performTap(String element, int row,
                           int x, int y,
                           int count, boolean timing, int timeout, boolean multitapSupported, int delay, int pause) {
        if (count == 0) {
            return;
        }

        prepareInput();
        ThreadWaits.sleep(50);
        try {
            Point point = toDeviceCoordinates(x, y);
            x = point.x;
            y = point.y;

            int maxTimeout = 30000;
            if (timeout > maxTimeout) {
                timeout = maxTimeout;
            }

            if (multitapSupported) {
                getAgentInfo().click(x, y, delay, count, pause);
            } else {
                for (int i = 0; i < count; i++) {
                    if (timeout != 100) {
                        getAgentInfo().tap(x, y, false, timeout);
                    } else {
                        getAgentInfo().onClick(x, y);
                    }
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    /**
     * Taps the point and types deleteCount backspaces followed by text. Each of the first tapCount
     * - 1 rounds taps and types the backspaces alone. The final typing reuses the last tap, or one
     * tap is made first when tapCount is 1 or less. Example: deleteCount 2 and tapCount 3 give
     * tap, "\b\b", tap, "\b\b", then "\b\b" plus text. The keyboard is closed before each tap when
     * closeKeyboardFirst is set.
     */
    public void replaceTextAt(int deleteCount, String text, int duration, Point point, int tapCount, boolean closeKeyboardFirst) {
        IosInjector injector = getAgentInfo();
        boolean tapped = false;
        StringBuilder backspaces = new StringBuilder();
        for (int i = 0; i < deleteCount; i++) {
            backspaces.append('\b');
        }
        for (int i = 0; i < tapCount - 1; i++) {
            if (closeKeyboardFirst) {
                closeKeyboard();
            }
            performSwipe(null, -1, point.x, point.y, 1, false, duration);
            tapped = true;
            injector.getUiAutomation().type(backspaces.toString());
        }
        if (!tapped) {
            if (closeKeyboardFirst) {
                closeKeyboard();
            }
            performSwipe(null, -1, point.x, point.y, 1, false, duration);
        }
        injector.getUiAutomation().type(backspaces.toString() + text);
    }

    /**
     * Force touch works only with an instrumented app in front, checked for up to 3 s; otherwise a
     * user-input InternalException is thrown. It reconnects the instrumentation, refreshes without
     * resetting the injector and presses with force. It holds for duration (capped at 30000 ms),
     * drags by the given distance with force-touch moves, and releases at the end point.
     */
    @Override
    public void performTouchSequence(int x, int y, int duration, int force, int dragDistanceX, int dragDistanceY, int dragDuration) {
        if (isAppInstrumentedInForeground(3000)) {
            try {
                getInstrumentation().reconnectIfNeeded();
            } catch (Exception e) {
                _log.warn("Force Touch failed to initiate the AppInjector" + e.getMessage());
                throw new InternalException(e, "Force Touch failed to initiate the AppInjector",
                        InternalException.INTERNAL_ERROR);
            }
            refreshConnection(false);
            try {
                int maxDuration = 30000;
                if (duration > maxDuration) {
                    duration = maxDuration;
                }
                // force is divided by 100 in integer arithmetic before scaling, so force 250 gives
                // 400 * 2 = 800 and force 150 gives 400.
                int pressure = 400 * (force / 100);
                Point start = toDeviceCoordinates(x, y);
                getAgentInfo().forceTouchBegin(start.x, start.y, pressure);
                ThreadWaits.sleep(duration);
                int endX = x + dragDistanceX;
                int endY = y + dragDistanceY;
                // performDrag receives the unconverted points and converts them itself. The
                // pressure travels as its last argument to each forceTouchMove.
                performDrag(0, x, y, endX, endY, dragDuration, false, true, pressure);
                // touchEndAt needs device coordinates, so the end point is converted here
                // separately.
                Point end = toDeviceCoordinates(endX, endY);
                getAgentInfo().touchEndAt(end.x, end.y);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            markClickTime();
            return;
        }
        throw new InternalException(null, "Force Touch is supported only in instrumented mode",
                InternalException.USER_INPUT_ERROR);
    }

    private void prepareInput() {
        refreshConnection(true);
    }

    /**
     * waitClickInterval runs before anything is sent. With checkConnection false, the injector is
     * not rebuilt; the touch methods use this after reconnecting the instrumentation themselves.
     */
    private void refreshConnection(boolean checkConnection) {
        waitClickInterval();
        if (checkConnection) {
            resetState();
        }
        wakeScreen();
    }

    /**
     * Press-and-hold flick. operationTime must be positive and is raised to at least 100 ms. The
     * touch begins and is held for operationTime. It moves to the end point only when the agent is
     * not in full control mode and an instrumented app is in front (checked for up to 1 s), then
     * waits operationTime again and ends at the end point. Example: operationTime 40 is logged and
     * becomes 100, so the gesture lasts at least 200 ms.
     */
    @Override
    public void setRegion(int fromX, int fromY, int toX, int toY, int operationTime) {
        require(operationTime > 0, "operationTime must be posiitve value", _log);
        if (operationTime < 100) {
            operationTime = 100;
            _log.warn("Set operation time of flick to : " + operationTime + ".");
        }
        prepareInput();
        try {
            // lets the IOException thrown undeclared by the agent calls below be caught
            if (false) {
                throw (IOException) null;
            }
            Point from = toDeviceCoordinates(fromX, fromY);
            Point to = toDeviceCoordinates(toX, toY);

            getAgentInfo().onTouchBegin(from.x, from.y);
            ThreadWaits.sleep(operationTime);
            if (!isFullControl() && isAppInstrumentedInForeground(1000)) {
                getAgentInfo().onTouchMove(to.x, to.y);
            }
            ThreadWaits.sleep(operationTime);
            getAgentInfo().onTouchEnd(to.x, to.y);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        markClickTime();
    }

    @Override
    public void drag(int timeout, int fromX, int fromY,
                     int toX, int toY, long stepDelay) {
        // The connection is refreshed, then performDrag sends its own touch begin and end (swipe
        // true) without force touch.
        prepareInput();
        performDrag(timeout, fromX, fromY, toX, toY, stepDelay, true, false, 0);
    }

    /**
     * Adapter for GestureEvent.convert in applyGestures.
     */
    private Point convertPoint(Point original) {
        return toDeviceCoordinates(original.x, original.y);
    }

    /**
     * In landscape the point is rotated for the agent: x becomes the injector's screen height
     * minus y, and y becomes the old x. Example: with screen height 750, (100, 200) becomes (550,
     * 100). Portrait points pass unchanged. An injector is required, since getAgentInfo is
     * dereferenced.
     */
    private Point toDeviceCoordinates(int x, int y) {
        if (getAgentInfo().isLandscape()) {
            int temp = x;
            x = getAgentInfo().getScreenHeight() - y;
            y = temp;
        }
        return new Point(x, y);
    }

    /**
     * Shared by drag and force touch, and both points are converted first. With a positive
     * timeout, a non-instrumented bundle-launching device hands the whole drag to the injector's
     * swipe and returns before markClickTime. Other devices wait timeout ms before the press and
     * again before the release. The swipe flag decides whether this method sends touch begin and
     * end itself.
     */
    private void performDrag(int timeout, int fromX, int fromY,
                             int toX, int toY, long stepDelay, boolean swipe, boolean use6DegreesOfFreedom, int time) {
        try {
            // lets the IOException thrown undeclared by the agent calls below be caught
            if (false) {
                throw (IOException) null;
            }
            Point from = toDeviceCoordinates(fromX, fromY);
            Point to = toDeviceCoordinates(toX, toY);
            fromX = from.x;
            fromY = from.y;
            toX = to.x;
            toY = to.y;
            if (timeout > 0) {
                if (supportsBundleLaunchOnDevice() && isNonInstrumented()) {
                    getAgentInfo().swipe(fromX, fromY, toX, toY, stepDelay, timeout);
                    return;
                }
                ThreadWaits.sleep(timeout);
            }

            if (swipe) {
                getAgentInfo().onTouchBegin(fromX, fromY);
            }

            // Without force touch, when the device is non-instrumented or no instrumented app is
            // in front, no move events are sent. The method only waits stepDelay, and the touch
            // end at the destination carries the motion.
            if (!use6DegreesOfFreedom && (isNonInstrumented() || !isAppInstrumentedInForeground(1000))) {
                ThreadWaits.sleep(stepDelay);
            } else {
                moveSmoothly(fromX, fromY, toX, toY, stepDelay, use6DegreesOfFreedom, time);
            }
            if (timeout > 0) {
                ThreadWaits.sleep(timeout);
            }

            if (swipe) {
                getAgentInfo().onTouchEnd(toX, toY);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    /**
     * Sends interpolated touch moves from (x1, y1) to (x2, y2) over about time ms, sleeping
     * time/steps between moves. The first half of the steps doubles its size each time; the second
     * half closes two thirds of the remaining gap; a last move lands exactly on the target. speed
     * is passed through only to forceTouchMove.
     */
    private void moveSmoothly(int x1, int y1, int x2, int y2, long time, boolean use6DegreesOfFreedom, int speed) {
        // Interpolation step count, at least 7
        int steps = (int) (float) Math.ceil(Math.max(time / 100.0F, 7.0F));
        float x = x1;
        float y = y1;

        int i = 1;
        // Division binds before the shift, so this is 2 << (steps / 2). With k = steps / 2, the
        // doubling steps add up to (2^k - 1) * ddx, and totalDelta is 2^(k+1) - 2, so the
        // accelerating phase covers exactly half the distance. Example: time 1000 gives 10 steps,
        // k = 5 and totalDelta 62; moves of 1, 2, 4, 8 and 16 sixty-seconds reach 31/62 of the
        // way, and five decelerating moves follow at 100 ms intervals.
        float totalDelta = (2 << steps / 2) - 2;
        float ddx = (x2 - x) / totalDelta;
        float ddy = (y2 - y) / totalDelta;
        // Going fast at start: step size doubles every move
        for (; i <= steps >> 1; i++) {
            x += ddx;
            y += ddy;

            if (i < steps >> 1) {
                ddx *= 2.0F;
                ddy *= 2.0F;
            }
            sendMove(use6DegreesOfFreedom, speed, Math.round(x), Math.round(y));
            ThreadWaits.sleep(time / steps);
        }

        // Decelerating at end: every move covers 66% of the remaining distance
        for (; i <= steps; i++) {
            x += (x2 - x) * 0.66667F;
            y += (y2 - y) * 0.66667F;
            sendMove(use6DegreesOfFreedom, speed, Math.round(x), Math.round(y));
            ThreadWaits.sleep(time / steps);
        }
        // The two-thirds steps always leave a remainder ((1/3)^5 of the second half for 10 steps),
        // so the target itself is sent last.
        sendMove(use6DegreesOfFreedom, speed, x2, y2);
    }

    private void sendMove(boolean use6DegreesOfFreedom, int speed, int x, int y) {
        if (use6DegreesOfFreedom) {
            // Force-touch moves also carry the third value, which is the pressure given by
            // performTouchSequence; plain moves carry only the point.
            getAgentInfo().forceTouchMove(x, y, speed);
        } else {
            getAgentInfo().onTouchMove(x, y);
        }
    }

    @Override
    public ArrayList<String> getDeviceIds() {
        return null;
    }

    @Override
    public int getRotation() {
        return -1;
    }

    @Override
    public void setPropertyInt(String propName, int value) {
    }

    @Override
    public String lookupValue(String str, String defaultValue) {
        return "";
    }

    /**
     * Handles "{keys_new:...}" from performGesture. It needs the XCTest UI automation and hands
     * the key text to a KeyboardTyper bound to this device.
     */
    public void sendKeysNew(String keys) {
        if (!getInstrumentation().hasUiAutomation()) {
            throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
        }
        KeyboardTyper keyboardTyper = new KeyboardTyper(this);
        keyboardTyper.sendKeys(keys);
    }

    /**
     * Dispatches a device button through hasElement by its name; the result is hasElement's.
     */
    private boolean pressButton(com.torlelin.device.DeviceButton deviceButton) {
        return hasElement(deviceButton.getName());
    }

    /**
     * Performs the device button whose name matches elementId. It returns true when the name was
     * handled and false for any other name. MENU and PASTE throw a user-input InternalException,
     * which is rethrown as is; any other exception is logged and wrapped in a RuntimeException.
     */
    @Override
    public boolean hasElement(String elementId) {
        IosInjector injector = (IosInjector) this.injector;

        try {
            if (com.torlelin.device.DeviceButton.HOME.matchesName(elementId)) {
                returnToHomeScreen();
                return true;
            }

            // CHANGE_ORIENTATION toggles between orientation values 0 and 90. All three
            // orientation buttons are followed by a 500 ms pause.
            if (com.torlelin.device.DeviceButton.CHANGE_ORIENTATION.matchesName(elementId)) {
                if (getAgentInfo().isLandscape()) {
                    getAgentInfo().setOrientation(0);
                } else {
                    getAgentInfo().setOrientation(90);
                }
                ThreadWaits.sleep(500);
                return true;
            }

            if (com.torlelin.device.DeviceButton.LANDSCAPE.matchesName(elementId)) {
                getAgentInfo().setOrientation(90);
                ThreadWaits.sleep(500);
                return true;
            }

            if (com.torlelin.device.DeviceButton.PORTRAIT.matchesName(elementId)) {
                getAgentInfo().setOrientation(0);
                ThreadWaits.sleep(500);
                return true;
            }

            if (com.torlelin.device.DeviceButton.RECENT_APPS.matchesName(elementId)) {
                sendDoubleHome();
                return true;
            }

            if (com.torlelin.device.DeviceButton.BACK.matchesName(elementId)) {
                // Without a web driver, BACK closes the keyboard; with one it does nothing. Both
                // cases report true.
                if (webDriver == null) {
                    closeKeyboard();
                }
                return true;
            }

            if (com.torlelin.device.DeviceButton.POWER.matchesName(elementId)) {
                // POWER is a press and release of the lock button.
                injector.pressLock();
                injector.releaseLock();
                return true;
            }

            if (com.torlelin.device.DeviceButton.MENU.matchesName(elementId)) {
                _log.info("Operation MENU not supported on this device");
                throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }

            if (com.torlelin.device.DeviceButton.UNLOCK.matchesName(elementId) || com.torlelin.device.DeviceButton.WAKE.matchesName(elementId)) {
                unlockDevice();
                return true;
            }

            if (com.torlelin.device.DeviceButton.PASTE.matchesName(elementId)) {
                _log.info("Operation PASTE is currently not supported on this device");
                throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
            }

            if (com.torlelin.device.DeviceButton.VOLUME_UP.matchesName(elementId)) {
                injector.pressVolume(true);
                return true;
            }

            if (com.torlelin.device.DeviceButton.VOLUME_DOWN.matchesName(elementId)) {
                injector.pressVolume(false);
                return true;
            }

            return false;

        } catch (InternalException i) {
            throw i;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Types text on the device; an empty string does nothing. Three prefixed forms are handled
     * first: {event:name} replays a recorded touch file, {keys_new:...} uses KeyboardTyper, and
     * {keys:layout:chars} taps keyboard coordinates. Otherwise, text with braces, backspaces or
     * newlines, or any text while instrumentedTypingDisabled is set, is sent key by key with token
     * handling. Plain text goes to typeString in one call with delay.
     */
    @Override
    public void performGesture(String text, String idOrClass,
                         int passedBitmapSize, boolean shortCut,
                         int timeout, int delay) {
        if (!text.isEmpty()) {
            resetState();
            wakeScreen();

            // The prefix checks ignore case. The event name is the text between "{event:" (7
            // characters) and the last character, which is dropped without checking for "}".
            // Example: "{Event:login}" reads events/login.event in the current project's directory
            // and fails if that file does not exist.
            if (text
                    .toLowerCase()
                    .startsWith("{event:")) {
                String name = text.substring(7, text.length() - 1);
                File eventDir = new File(ProjectManager.getInstance().getCurrentProject().getDirectory(), "events");
                File eventFile = new File(eventDir, name + ".event");
                if (!eventFile.exists()) {
                    throw new RuntimeException("File: "
                            + eventFile.getAbsolutePath() + " is not found");
                }
                try {
                    TouchRecorder.getInstance().replay(eventFile, this.injector);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                return;

            } else if (text
                    .toLowerCase()
                    .startsWith("{keys_new:")
                    && text.endsWith("}")) {
                String keys = text.substring("{keys_new:".length(), text.length() - 1);
                sendKeysNew(keys);
                return;
            } else if (text
                    .toLowerCase()
                    .startsWith("{keys:")
                    && text.endsWith("}")) {

                // The text between the braces is split on ':' and must give exactly three parts,
                // so neither the layout nor the characters may contain a colon. Example:
                // "{keys:qwerty:ab}" yields layout "qwerty" and characters "ab". Each character is
                // tapped at its keyboard coordinates with 400 ms between taps, and characters
                // without coordinates are skipped with a warning.
                String[] keysArray = text.substring(1, text.length() - 1)
                        .split(":");
                if (keysArray.length != 3) {
                    throw new RuntimeException("Can not process value: "
                            + text);
                }

                String keysPad = keysArray[2];
                Dimension windowSize = getScreenSize();
                Point keyLocation;
                // isLandscape runs resetState first; its negation is passed to the coordinate
                // lookup.
                boolean isVisible = !(isLandscape());

                for (char c : keysPad.toCharArray()) {
                    keyLocation = null;

                    try {
                        keyLocation = KeyboardCoordinates.getInstance().coordinatesFor(keysArray[1], windowSize, "ios", c,
                                isVisible);

                    } catch (Exception e) {
                        _log.warn(
                                "couldn't get the " + c + " char coordinate",
                                e);
                    }

                    if (keyLocation != null) {
                        performSwipe(null, -1, keyLocation.x,
                                keyLocation.y, 1, false, 100);
                        ThreadWaits.sleep(400);
                    }
                }
                return;
            }

            // Counter is the shared cursor. matchesTokenAt advances it to a token's last
            // character, and the loop adds the final step. Example: in "{home}x", the match at 0
            // moves the cursor to 5, the loop moves it to 6, and 'x' is sent next.
            Counter index = new Counter(this, 0);
            String lowerText = text.toLowerCase();

            if (containsSpecialChars(text) || instrumentedTypingDisabled) {

                while (index.get() < text.length()) {
                    ThreadWaits.sleep(200);
                    try {
                        if (text.charAt(index.get()) != '\uffff') {
                            // unlock, web back, recent apps and home are not followed by the key delay
                            boolean pauseAfterKey = true;
                            // Order matters here: "{home}{home}" is tried before "{home}",
                            // otherwise a double press would be read as two single presses.
                            if (matchesTokenAt(lowerText, "{power}", index)) {
                                pressButton(com.torlelin.device.DeviceButton.POWER);
                            } else {
                                IosInjector injector = (IosInjector) this.injector;
                                if (matchesTokenAt(lowerText, "{unlock}", index) || matchesTokenAt(lowerText, "{wake}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.UNLOCK);
                                    pauseAfterKey = false;
                                } else if (matchesTokenAt(lowerText, "{esc}", index)) {
                                    if (webDriver == null) {
                                        pressButton(com.torlelin.device.DeviceButton.BACK);
                                    }
                                } else if (matchesTokenAt(lowerText, SpecialKey.WEB_BACK.getKeyText().toLowerCase(), index)) {
                                    if (webDriver == null) {
                                        goBackInSafari();
                                    }
                                    pauseAfterKey = false;
                                } else if (matchesTokenAt(lowerText, "{home}{home}", index)
                                        || matchesTokenAt(lowerText, "{recentapps}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.RECENT_APPS);
                                    pauseAfterKey = false;
                                } else if (matchesTokenAt(lowerText, "{home}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.HOME);
                                    pauseAfterKey = false;
                                } else if (matchesTokenAt(lowerText, "{landscape}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.LANDSCAPE);
                                } else if (matchesTokenAt(lowerText, "{portrait}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.PORTRAIT);
                                } else if (matchesTokenAt(lowerText, "{changeorientation}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.CHANGE_ORIENTATION);
                                } else if (matchesTokenAt(lowerText, "{volume_up}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.VOLUME_UP);
                                } else if (matchesTokenAt(lowerText, "{volume_down}", index)) {
                                    pressButton(com.torlelin.device.DeviceButton.VOLUME_DOWN);
                                } else if (matchesTokenAt(lowerText, "{bksp}", index)) {
                                    // Backspace, from "{bksp}" or a literal \b, is key code 8.
                                    // Enter, from "{enter}" or \n, is key code 10.
                                    injector.sendKey(8);
                                } else if (lowerText.charAt(index.get()) == '\b') {
                                    injector.sendKey(8);
                                } else if (matchesTokenAt(lowerText, "{enter}", index)) {
                                    injector.sendKey(10);
                                } else if (lowerText.charAt(index.get()) == '\n') {
                                    injector.sendKey(10);
                                } else if (matchesTokenAt(lowerText, "{closekeyboard}", index)) {
                                    closeKeyboard();
                                } else {
                                    // Text that is not a token is sent as the original-case
                                    // character; lowerText is used only for matching.
                                    injector.sendKey(text.charAt(index.get()));
                                }
                            }
                            // After a key, delay ms are waited when positive; otherwise
                            // bundle-launching devices wait 300 ms and other devices do not wait.
                            if (pauseAfterKey) {
                                if (delay > 0) {
                                    ThreadWaits.sleep(delay);
                                } else if (supportsBundleLaunchOnDevice()) {
                                    ThreadWaits.sleep(300);
                                }
                            }
                        }
                    } catch (DeviceNeedsRecoveryException e) {
                        throw e;
                    } catch (InternalException e) {
                        // An InternalException other than the unsupported-option one stops typing
                        // after logging. The rest of the text is dropped and the method returns
                        // normally.
                        _log.error(e.getMessage(), e);
                        if (e.getMessage() != null && e.getMessage().equals("This option is not supported on this device")) {
                            throw e;
                        }
                        return;
                    } catch (Exception e) {
                        _log.error(e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                    index.add(1);
                }
            } else {
                try {
                    // lets the IOException thrown undeclared by the agent call below be caught
                    if (false) {
                        throw (IOException) null;
                    }
                    getAgentInfo().typeString(text, delay);
                } catch (IOException e) {
                    Log.error(e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * When the device supports non-instrumented dumps, only non-instrumented mode acts: it
     * simulates the home button, then forces it if SpringBoard is still not in front. Otherwise
     * home is pressed and released only while the injector reports an app launched.
     */
    private void returnToHomeScreen() throws IOException {
        IosInjector injector = getAgentInfo();
        if (supportsNonInstrumentedDump()) {
            if (isNonInstrumented()) {
                injector.simulateHomeButton();
                if (!injector.isSpringboardFront()) {
                    injector.forceHomeButton();
                }
            }
        } else {
            if (injector.isAppLaunched()) {
                injector.pressHome();
                injector.releaseHome();
            }
        }
    }

    /**
     * Returns true at once when SpringBoard is already in front, and false only when returning
     * home throws IOException. It does not check afterwards that home was reached.
     */
    public boolean goToHomeScreen() {
        IosInjector injector = getAgentInfo();
        if (injector.isSpringboardFront()) {
            return true;
        }
        try {
            returnToHomeScreen();
        } catch (IOException e) {
            _log.error(
                    "An error occurrred when trying to come back to the springboard",
                    e);
            return false;
        }
        return true;
    }

    /**
     * Asks the instrumented app in front (checked for up to 3 s) for its version through the
     * "version" command and decodes the reply as UTF-16. A missing app, a missing reply or a
     * decoding error leaves "UNKNOWN".
     */
    @Override
    public String getInstrumentationVersion() {
        String version = null;
        if (isAppInstrumentedInForeground(3000)) {
            ByteArrayOutputStream stream = getVersionStream();
            if (stream != null) {
                try {
                    version = new String(stream.toByteArray(), "UTF-16");
                } catch (Exception e) {
                    _log.warn("Could not get instrumentation version", e);
                }
            }
        } else {
            _log.warn("The front most application is not instrumented application - Could not get instrumentation version");
        }
        if (version == null || version.isEmpty()) {
            version = "UNKNOWN";
        }

        return version;
    }

    @Override
    public String getAutomatorVersion() {
        String version = "UNKNOWN";
        // Only non-instrumented, bundle-launching devices ask the XCTest automation; others report
        // "UNKNOWN".
        if (isNonInstrumented() && supportsBundleLaunchOnDevice()) {
            version = getInstrumentation().getUiAutomation().getVersion();
        }

        return version;
    }

    /**
     * Reads the bundle version from the instrumented app in front, falling back to the short
     * version string when it is empty, and "UNKNOWN" otherwise.
     */
    @Override
    public String getAppVersion() {
        String version = null;
        if (isAppInstrumentedInForeground(3000)) {
            version = getAgentInfo().getAppInfo(IosAppInfoEndpoint.BUNDLE_VERSION);

            if (version == null || version.isEmpty()) {
                version = getAgentInfo().getAppInfo(IosAppInfoEndpoint.BUNDLE_VERSION_STR);
            }
        }

        if (version == null || version.isEmpty()) {
            version = "UNKNOWN";
        }

        return version;
    }

    /**
     * Supported only on non-instrumented, bundle-launching devices, where the action is clearing
     * the injector's cached UI automation. Every other device gets UnsupportedOperationException.
     */
    private void sendDoubleHome() throws IOException {
        IosInjector injector = getAgentInfo();
        if (isNonInstrumented() && supportsBundleLaunchOnDevice()) {
            injector.clearCachedUiAutomation();
            return;
        }

        throw new UnsupportedOperationException("doubleHome");
    }

    /**
     * Any of '{', '}', backspace (code 8) or newline sends the text down the per-key path in
     * performGesture.
     */
    private boolean containsSpecialChars(String text) {
        return (text.indexOf('{') >= 0) || (text.indexOf('}') >= 0)
                || (text.indexOf(8) >= 0) || (text.indexOf('\n') >= 0);
    }

    /**
     * The comparison at the cursor is case-sensitive, so callers pass lower-cased text and tokens.
     * On a match the cursor moves to the token's last character.
     */
    private boolean matchesTokenAt(String text, String token, Counter index) {
        if (text.startsWith(token, index.get())) {
            index.add(token.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    protected boolean unlockDevice() {
        // Remote devices are unlocked through the agent's management service at the host:port from
        // getRemoteAgent, with a 60 s timeout. Any failure is logged and gives false, and a
        // created client is closed in the finally block.
        if (deviceInfo.isRemote()) {
            IosDevicesService ios_device_client = null;
            try {
                // The remote agent string must be host:port; without a port, address[1] throws,
                // which ends here as false.
                String[] address = deviceInfo.getRemoteAgent().split(":");
                int port = Integer.parseInt(address[1]);
                ios_device_client = AgentManagementClientFactory.createIosService(address[0], port, 60000,
                        deviceInfo.isAgentSecured());
                return ios_device_client.unlockDevice(deviceInfo.getSerialNumber());
            } catch (Exception e) {
                _log.warn("Failure. Unlock device failed " + deviceInfo, e);
                return false;
            } finally {
                if (ios_device_client != null) {
                    AgentManagementClientFactory.closeClient(ios_device_client);
                }
            }
        }
        // Locally the home press of the UI automation wakes the device; it counts as unlocked when
        // the home screen is then in front.
        IosInjector agent = getAgentInfo();
        if (agent == null || !agent.hasUiAutomation()) {
            return false;
        }
        agent.getUiAutomation().resetDevice();
        return agent.isSpringboardFront();
    }

    @Override
    public void performFlick(String element, int row, int x, int y, int timeout) {
    }

    /**
     * Reconnects first so the frame is read from a live injector; any failure is wrapped in a
     * RuntimeException.
     */
    public DeviceFrame getScreenCapture(boolean raw) {
        resetState();
        try {
            return new DeviceFrame(getAgentInfo(), raw, 2000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes true as connectDevice's async flag, which becomes the injector's recovery flag. With
     * a live injector this only wakes the screen.
     */
    @Override
    public void resetState() {
        connectDevice(true);
    }

    /**
     * Synchronized, so two callers never run these steps at once on this object. With a missing or
     * closed injector, it runs reported steps 3.1 to 3.6: find the bridge, create a remote bridge
     * when needed, push cache and quality settings, create and init the injector, bind it and set
     * the status, then start the wake monitor. With a live injector, only step 3.7 wakes the
     * screen. Every failure is reported under its step name and rethrown.
     */
    private synchronized void connectDevice(boolean async) {
        if (injector == null || injector.closed()) {

            try {
                getConnectionInfo().reportStarted("\t3.1 Find Bridge");
                // A closed injector is closed again and dropped, and running is cleared, before
                // anything is rebuilt.
                if (injector != null) {
                    injector.close();
                    injector = null;
                    running = false;
                }

                // A missing bridge is looked up in IosDeviceRegistry by serial number.
                if (getIosBridge() == null) {
                    setControlObject(IosDeviceRegistry.getInstance().findDeviceBySerial(getDeviceInfo().getSerialNumber()));
                }
                getConnectionInfo().reportFinished("\t3.1 Find Bridge", "Success");
            } catch (Exception e) {
                getConnectionInfo().reportFailure("\t3.1 Find Bridge", "Failure", e);
                throw e;
            }

            try {
                getConnectionInfo().reportStarted("\t3.2 Get Host Properties");
                // A remote device whose bridge is missing or stale gets a new bridge object
                // pointed at its remote agent's host:port, with the agent's secured flag.
                if (getDeviceInfo().isRemote() && (getIosBridge() == null || getIosBridge().isStale())) {
                    String[] address = getDeviceInfo().getRemoteAgent().split(":");
                    String host = address[0];
                    int port = Integer.parseInt(address[1]);
                    com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge;

                    bridge = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(0,
                            0,
                            getDeviceInfo().getSerialNumber(),
                            0L,
                            false);
                    bridge.setHost(host,
                            port,
                            getDeviceInfo().isAgentSecured());

                    setControlObject(bridge);
                }
                getConnectionInfo().reportFinished("\t3.2 Get Host Properties", "Success");
            } catch (Exception e) {
                getConnectionInfo().reportFailure("\t3.2 Get Host Properties", "Failure", e);
                throw e;
            }

            // The base class's getDisplayCount value is sent as the screen quality. No injector
            // exists yet, so on remote devices setScreenQuality takes its management-service
            // branch.
            Integer brightness = super.getDisplayCount();
            setScreenQuality(brightness);

            try {
                getConnectionInfo().reportStarted("\t3.3 Create Injector");
                setCacheParameters(cacheAgingFactor, cacheXSlices, cacheYSlices, maxServerCacheSize, maxClientCacheSize);
                // supportSwitching is false only when the device property disable.screen.switch
                // equals "false"; any other value, or none, leaves it true.
                boolean supportSwitching = !"false".equals(getDeviceProperty("disable.screen.switch"));

                supportsNonInstrumentedDump();
                // The bridge is handed to the new injector right after creation, as applyProperty
                // does for later bridge changes.
                injector = createInjector(supportSwitching, async);
                ((IosInjector) injector).setUsbmuxBridge(getIosBridge());
                getConnectionInfo().reportFinished("\t3.3 Create Injector", "Success");
            } catch (Exception e) {
                getConnectionInfo().reportFailure("\t3.3 Create Injector", "Failure", e);
                throw e;
            }

            try {

                try {
                    getConnectionInfo().reportStarted("\t3.4 Run UI automation");
                    // A failure of init is reported as step 3.4 and then reaches the outer catch,
                    // which discards the new injector.
                    getAgentInfo().init(3000L);
                    getConnectionInfo().reportFinished("\t3.4 Run UI automation", "Success");
                } catch (Exception e) {
                    getConnectionInfo().reportFailure("\t3.4 Run UI automation", "Failure", e);
                    throw e;
                }
                getConnectionInfo().reportStarted("\t3.5 Run Injector");
                if (getDeviceState() != null && getDeviceState().getUiFrame() != null) {
                    getDeviceState().getUiFrame().bindObjects(getAgentInfo(), this);
                }

                // running is set only after init succeeds. The status becomes Open when the device
                // window is visible and Ready otherwise.
                running = true;

                if (isWindowVisible()) {
                    setDeviceStatus(DeviceStatus.Open);
                } else {
                    setDeviceStatus(DeviceStatus.Ready);
                }
                if (getDeviceState() != null) {
                    getDeviceState().initScreen();
                }
                // On non-instrumented, bundle-launching devices the dump parameters are reset with
                // null, except when a remote agent is older than 10.8.
                if (supportsBundleLaunchOnDevice()) {
                    if (isNonInstrumented()) {
                        boolean updateDumpSupported = true;
                        if (deviceInfo.isRemote()) {
                            AgentConnection agent = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
                            // older remote agents do not support refreshing the dump
                            if (!agent.isVersionAtLeast(10, 8)) {
                                updateDumpSupported = false;
                            }
                        }
                        if (updateDumpSupported) {
                            getInstrumentation().getUiAutomation().setDumpParameters(null);
                        }
                    }
                }
                getConnectionInfo().reportFinished("\t3.5 Run Injector", "Success");
            } catch (Exception e) {
                // A failure in 3.4 or 3.5 closes the new injector and clears it and running, so
                // the next resetState starts over. A missing port becomes a message asking to
                // deploy the iOS bridge; other exceptions are rethrown unchecked.
                getAgentInfo().close();
                injector = null;
                running = false;
                getConnectionInfo().reportFailure("\t3.5 Run Injector", "Failure", e);
                if (e instanceof PortNotFoundOnDeviceException) {
                    throw new RuntimeException("Failure. Cannot connect to iOS Bridge or an instrumented application.\nPlease deploy and launch the iOS bridge and then try again.");
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            }

            try {
                getConnectionInfo().reportStarted("\t3.6 Wake Monitor");
                // In manual mode no wake monitor is started. In that mode wakeScreen also
                // does not throw when the monitor is absent.
                if (monitor == null && !StudioConfig.isManualMode()) {
                    monitor = new WakeController(deviceInfo).startMonitoring(getAgentInfo());
                }
                getConnectionInfo().reportFinished("\t3.6 Wake Monitor", "Success");
            } catch (Exception e) {
                getConnectionInfo().reportFailure("\t3.6 Wake Monitor", "Failure", e);
                throw e;
            }

        } else {
            try {
                getConnectionInfo().reportStarted("\t3.7 Wake Screen");
                // With a live injector only the screen is woken, which throws outside manual mode
                // when a real device has no monitor.
                wakeScreen();
                getConnectionInfo().reportFinished("\t3.7 Wake Screen", "Success");
            } catch (Exception e) {
                getConnectionInfo().reportFailure("\t3.7 Wake Screen", "Failure", e);
                throw e;
            }
        }
    }

    /**
     * The value is applied as the screen quality: remote devices use setScreenQuality, local ones
     * send it straight to the injector. Failures become an internal-error InternalException.
     */
    @Override
    public void setBrightness(int quality) {
        super.setBrightness(quality);
        try {
            if (getDeviceInfo().isRemote()) {
                setScreenQuality(quality);
            } else {
                ((IosInjector) injector).setQuality(quality);
            }
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Stores the value as imageRate and passes it to the injector's image rate. Without an
     * injector, the resulting exception is wrapped as an InternalException.
     */
    @Override
    public void setOrientation(int imageRate) {
        this.imageRate = imageRate;
        try {
            ((IosInjector) injector).setImageRate(imageRate);
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set screen refresh", InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Remote devices only: a management client with a 30 s timeout sends the slicing and cache
     * limits for this serial. Errors are logged, not thrown, and a created client is closed in the
     * finally block.
     */
    private void setCacheParameters(double agingFactor, int xSlices, int ySlices, int maxServerCacheSize, int maxClientCacheSize) {
        if (getDeviceInfo().isRemote()) {
            _log.info("Set cache algorithm parameters. Aging factor: " + agingFactor + " X Slices: " + xSlices + " Y Slices: " + ySlices + " Max Server Cache Size: " + maxServerCacheSize + " Max Client Cache Size: " + maxClientCacheSize);
            IosDevicesService ios_device_client = null;
            try {
                String[] address = getDeviceInfo().getRemoteAgent().split(":");
                String host = address[0];
                int port = Integer.parseInt(address[1]);
                int timeout = 30000;
                ios_device_client = AgentManagementClientFactory.createIosService(
                        host, port, timeout, getDeviceInfo().isAgentSecured());
                ios_device_client.setDeviceCachedImageParameters(
                        getDeviceInfo().getSerialNumber(), agingFactor, xSlices, ySlices, maxServerCacheSize, maxClientCacheSize);
            } catch (Exception e) {
                _log.error("Fail to set cached algorithm parameters", e);
            } finally {
                if (ios_device_client != null) {
                    AgentManagementClientFactory.closeClient(ios_device_client);
                }
            }
        } else {
            _log.warn("set cached algorithm parameters is not supported for local ios device");
        }
    }

    /**
     * Remote only. When an injector exists on a bundle-launching device, the quality goes through
     * it; otherwise a management client with a 30 s timeout sends it. Errors are logged and
     * swallowed, and local devices only log a warning.
     */
    private void setScreenQuality(int brightness) {
        if (getDeviceInfo().isRemote()) {
            _log.info("Set the device quality to " + brightness);
            IosDevicesService ios_device_client = null;
            try {
                if (getAgentInfo() != null && supportsBundleLaunchOnDevice()) {
                    getAgentInfo().setQuality(brightness);
                } else {
                    String[] address = getDeviceInfo().getRemoteAgent().split(":");
                    String host = address[0];
                    int port = Integer.parseInt(address[1]);
                    int timeout = 30000;
                    ios_device_client = AgentManagementClientFactory.createIosService(
                            host, port, timeout, getDeviceInfo().isAgentSecured());
                    ios_device_client.setDeviceQuality(brightness, getDeviceInfo().getSerialNumber());
                }
            } catch (Exception e) {
                _log.error("Fail to set device quality", e);
            } finally {
                if (ios_device_client != null) {
                    AgentManagementClientFactory.closeClient(ios_device_client);
                }
            }
        } else {
            _log.warn("set device quality is not supported for local ios device");
        }
    }

    /**
     * Returns the injector's preferred size, or null without an injector. clampPoint, the pinch
     * checks and goBackInSafari dereference the result, so they need a connected device.
     */
    @Override
    public Dimension getScreenSize() {
        if (injector != null) {
            return getAgentInfo().getPreferredSize();
        }
        return null;
    }

    /**
     * Touch-down half of a manual touch sequence. It needs an instrumented app in front (checked
     * for up to 3 s), reconnects the instrumentation and sends touchDown with the coordinates as
     * given, without landscape conversion. The point is remembered for touchUp(), and any failure
     * clears it.
     */
    @Override
    public void tap(final int x, int y) {
        if (isAppInstrumentedInForeground(3000)) {
            try {
                getInstrumentation().reconnectIfNeeded();
                refreshConnection(false);
                getAgentInfo().touchDown(x, y);
                setLastTouchDown(new Point(x, y));
            } catch (Exception e) {
                setLastTouchDown(null);
                _log.warn("touchDown is supported only in instrumented application");
                throw e;
            }
        } else {
            setLastTouchDown(null);
            throw new InternalException(null, "touchDown is supported only in instrumented application", InternalException.USER_INPUT_ERROR);
        }
    }

    /**
     * Same rules for the move. The remembered point follows the finger, so a later touchUp()
     * releases where the finger last was.
     */
    @Override
    public void moveTo(final int x, int y) {
        if (isAppInstrumentedInForeground(3000)) {
            getInstrumentation().reconnectIfNeeded();
            refreshConnection(false);
            try {
                getAgentInfo().touchMove(x, y);
                setLastTouchDown(new Point(x, y));
            } catch (Exception e) {
                setLastTouchDown(null);
                throw e;
            }
        } else {
            setLastTouchDown(null);
            _log.warn("touchMove is supported only in instrumented application");
            throw new InternalException(null, "touchMove is supported only in instrumented application", InternalException.USER_INPUT_ERROR);
        }
    }

    /**
     * Releases at (x, y) and clears the remembered point even when the release throws.
     */
    @Override
    public void touchUp(int x, int y) {
        try {
            getInstrumentation().reconnectIfNeeded();
            refreshConnection(false);
            getAgentInfo().touchUp(x, y);
        } finally {
            setLastTouchDown(null);
        }
    }

    @Override
    public void touchUp() {
        // Does nothing unless a touch is active; otherwise it releases at the last remembered
        // point.
        if (isTouchActive()) {
            Point point = getLastTouchDown();
            touchUp(point.x, point.y);
        }
    }

    public IosDeviceModel getDeviceConfig() {
        return deviceInfo.getIosDevice();
    }

    @Override
    public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
        return com.torlelin.imagestudio.model.DeviceType.IPHONE;
    }

    @Override
    public String getLastSms(long timestamp) {
        throw new RuntimeException(
                "This operation is not supported on this device.");
    }

    @Override
    public void clearAllSms() {
        throw new RuntimeException(
                "This operation is not supported on this device.");
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.IOS_APP;
    }

    @Override
    public boolean isLandscape() {
        // Runs resetState first, so it can rebuild the injector before reading the orientation.
        resetState();
        return getAgentInfo().isLandscape();
    }

    @Override
    public IosInjector getInstrumentation() {
        return getAgentInfo();
    }

    /**
     * False without an injector, so pinch and isRemoteReady refuse before a connect.
     */
    private boolean isFullControl() {
        return getAgentInfo() != null && getAgentInfo().isFullControlMode();
    }

    /** Points to pixels of the XCTest automation; 1 without it. */
    @Override
    public double getScale() {
        IosInjector agent = getAgentInfo();
        return agent != null && agent.hasUiAutomation() ? agent.getUiAutomation().getScale() : 1.0;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * Acts only when a UI frame exists: the frame's window-enabled flag and webviewReady both take
     * the value. Without a frame nothing changes.
     */
    public void setAutoRecover(boolean autoRecover) {
        if (null != getDeviceState() && null != getDeviceState().getUiFrame()) {
            getDeviceState().getUiFrame().setWindowEnabled(autoRecover);
            this.webviewReady = autoRecover;
        }
    }

    /**
     * Sends a scroll or wheel input for the dumped element through the XCTest automation. index
     * may carry a wheel as "index,row": "3,1" gives index "3" and row "1", while a bare "3" keeps
     * row "0". A UIAView class is replaced by the element's knownSuperClass before normalizing,
     * and the visible bounds and current orientation go along.
     */
    @Override
    public void sendDump(DumpNode node, String index, boolean isContainer) {
        if (!getInstrumentation().hasUiAutomation())
            throw new InternalException(null, "This option is not supported on this device",
                    InternalException.USER_INPUT_ERROR);
        String row = "0";
        String[] indexSplitted = index.split(",");
        if (indexSplitted.length > 1) {
            row = indexSplitted[1];
            index = indexSplitted[0];
        }
        validateScrollArgs(indexSplitted, row, index, isContainer);
        String clazz = node.getPropertyValue("class");
        if (clazz != null && clazz.equalsIgnoreCase(IosElementType.UIAView
                .toString())) {
            clazz = node.getPropertyValue("knownSuperClass");
        }
        String elementType = normalizeClass(clazz);
        if (getAgentInfo().hasUiAutomation()) {
            getAgentInfo().getUiAutomation()
                    .sendInput(
                            elementType,
                            node.getVisibleBounds().x,
                            node.getVisibleBounds().y,
                            node.getVisibleBounds().width,
                            node.getVisibleBounds().height,
                            row, index, isContainer,
                            getAgentInfo().isLandscape());
        }
    }

    /**
     * Rules: at most two comma parts; a given second part must be a non-empty integer; index must
     * parse as an integer unless the target is a container; and index must not be empty. Each
     * violation throws a user-input InternalException.
     */
    private void validateScrollArgs(String[] indexSplitted, String row, String index, boolean isContainer) {
        if (indexSplitted.length > 2) {
            throw new InternalException(null, "Too manny arguments, the format is: [row] {,wheelNumber}.",
                    InternalException.USER_INPUT_ERROR);
        }
        if (indexSplitted.length > 1) {
            if (row.isEmpty())
                throw new InternalException(null, "The 'row' argument is empty",
                        InternalException.USER_INPUT_ERROR);
            try {
                Integer.parseInt(row);
            } catch (NumberFormatException e) {
                throw new InternalException(null, "The 'wheel Number' argument must be a number",
                        InternalException.USER_INPUT_ERROR);
            }
        }
        if (!isContainer) {
            try {
                Integer.parseInt(index);
            } catch (NumberFormatException e) {
                throw new InternalException(null, "The 'index' argument must be a number",
                        InternalException.USER_INPUT_ERROR);
            }
        }
        if (index.isEmpty())
            throw new InternalException(null, "The 'row' argument is empty",
                    InternalException.USER_INPUT_ERROR);
    }

    @Override
    public void invoke(String application, ArgumentMap argument) {
        // With direct launch configured, or with a browser name, the app goes to checkState with
        // the relaunch and instrumented flags. Other names go to launchApplication.
        if (StudioConfig.directLaunch || AppUtils.isBrowserName(application)) {
            Boolean forceRelaunch = argument.getBoolean("relaunch");
            Boolean instrumented = argument.getBoolean("instrumented");
            checkState(application, forceRelaunch.booleanValue(), instrumented.booleanValue());
        } else {
            launchApplication(application, argument);
        }
    }

    /**
     * True only on bundle-launching devices in full control mode. A local device is then true; a
     * remote one is true when its agent, connected on demand, is at version 9.6 or later. A failed
     * connect is logged and leaves the result false.
     */
    public boolean isRemoteReady() {
        boolean result = false;
        if (supportsBundleLaunchOnDevice() && isFullControl()) {
            if (!getDeviceInfo().isRemote()) {
                result = true;
            } else {
                AgentConnection agent = AgentRegistry.getInstance().agentFor(getDeviceInfo().getRemoteAgent());
                try {
                    if (agent == null) {
                        AgentRegistry.getInstance().connectAgent(getDeviceInfo().getRemoteAgent(), getDeviceInfo().isAgentSecured());
                        agent = AgentRegistry.getInstance().agentFor(getDeviceInfo().getRemoteAgent());
                    }
                } catch (Exception e) {
                    _log.error("Cannot add remomte agent for device: " + getDeviceInfo().getSerialNumber());
                }

                if (agent != null) {
                    result = agent.isVersionAtLeast9_6();
                }
            }
        }
        return result;
    }

    /**
     * Resolves a "cloud:" name to a bundle id, closes the injector's app socket and prepares
     * automation. It then tries the XCTest launch when the device is remote-ready and the name is
     * not a task launch; if that throws, the device launch below runs instead. There, relaunch
     * closes the app first and the watchdog is off while launching. Task names go through
     * startAndVerify, scheme names through the bridge, and other names through launchApp on
     * devices where isLocalDevice is false.
     */
    private void launchApplication(String application, ArgumentMap argument) {
        Boolean forceRelaunch = argument.getBoolean("relaunch");
        Boolean instrumented = argument.getBoolean("instrumented");

        boolean appLaunched = false;

        if (application != null && application.startsWith("cloud:")) {
            application = resolveCloudBundleId(stripCloudPrefix(application));
        }

        if (getAgentInfo() != null) {
            getAgentInfo().closeSocketForAppChange();
        }
        IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).prepareAutomation();
        boolean taskLaunch = isTaskLaunch(application);
        if (!taskLaunch && isRemoteReady()) {
            try {
                launchViaBridge(application, argument);
                return;
            } catch (Exception e) {
                // fall back to launching on the device
            }
        }

        if (forceRelaunch) {
            applicationClose(application);
        }
        try {

            if (getAgentInfo() != null) {
                getAgentInfo().setWatchdogEnabled(false);
            }
            // Task names, starting "l:" or "task:" in any case, lose their prefix and are launched
            // and checked here. The stripped name is what the scheme check and later steps see.
            if (taskLaunch) {
                application = stripPrefix(application);

                appLaunched = startAndVerify(application, instrumented.booleanValue());
            }
            // A "scheme:" name goes to launchThroughBridge and returns without analytics;
            // bundle-launching devices refuse it.
            if (isSchemeUrl(application)) {
                if (supportsBundleLaunchOnDevice()) {
                    throw new InternalException(null, "Launch using scheme is not supported on iOS 9.", InternalException.DEVICE_INTERACTION);
                }
                launchThroughBridge(stripPrefix(application));
                return;
            }

            pauseIfRemote();

            // When isLocalDevice is true, nothing else launches the app here, so such devices
            // succeed only through the task path.
            if (!appLaunched && !deviceInfo.isLocalDevice()) {
                appLaunched = startApplication(application);
            }

            if (!appLaunched) {
                throw new InternalException(null, "Failed to launch application " + application + " on " + deviceInfo, InternalException.DEVICE_INTERACTION);
            }

            ActionType type = ActionType.LAUNCH;
            Analytics.track(application, this.getAgentVersion(), type, 2);
        } finally {
            // A launched app resets instrumentedState to UN_KNOWN. The watchdog is re-enabled
            // whether or not the launch worked.
            if (appLaunched) {
                setInstrumentedState(TriState.UN_KNOWN);
            }
            if (getAgentInfo() != null) {
                getAgentInfo().setWatchdogEnabled(true);
            }
        }
    }

    /**
     * Returns everything after the first colon: "task:com.example.app" gives "com.example.app". A
     * name without a colon is returned whole, since indexOf gives -1.
     */
    private String stripPrefix(String application) {
        return application.substring(application.indexOf(":") + 1);
    }

    /**
     * Reconnects, then asks the injector to launch the bundle. A LaunchFailException triggers one
     * recovery. With an app launched, it starts the launch agent (on devices without
     * non-instrumented dumps) or the browser; with none launched, it starts the browser. After 1 s
     * the launch is tried once more.
     */
    private void launchThroughBridge(String bundleId) {
        resetState();
        try {
            // lets the IOException thrown undeclared by the agent calls below be caught
            if (false) {
                throw (IOException) null;
            }
            try {
                ((IosInjector) injector).launchApplication(bundleId);
            } catch (LaunchFailException e) {
                if (getAgentInfo().isAppLaunched()) {
                    if (!supportsNonInstrumentedDump()) {
                        ensureLaunchAgent();
                    } else {
                        launchBrowser(false);
                    }
                } else {
                    launchBrowser(false);
                }
                ThreadWaits.sleep(1000);
                try {
                    ((IosInjector) injector).launchApplication(bundleId);
                } catch (Exception ex) {
                    // the launch succeeded if the requested bundle is already in front
                    if (!getRecorder().getPackageName().toLowerCase().toLowerCase().contains(bundleId.toLowerCase())) {
                        throw ex;
                    }
                }
            }
        } catch (IOException e) {
            _log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns whether launchApp succeeded. InternalExceptions propagate; any other failure is
     * logged and reported as false.
     */
    private boolean startApplication(String application) {
        boolean appLaunched = false;
        try {
            appLaunched = launchApp(application);
            if (appLaunched) {
                _log.info("Started application " + application + " on " + deviceInfo);
            }
        } catch (Exception e) {
            _log.info("Failed to launch application " + application + " on " + deviceInfo, e);

            if (e instanceof InternalException) {
                throw (InternalException) e;
            }
        }
        return appLaunched;
    }

    public void launchViaBridge(String identifier, ArgumentMap arg) {
        // The XCTest agent launches the app (relaunching it when asked), waiting up to a minute as the
        // instrumented launch does.
        getInstrumentation().getUiAutomation().launchApp(identifier, 60000L, arg);
        // Simulators count as instrumented at once. On devices, only non-Apple bundles that show
        // an instrumented app within the launch timeout are marked YES; otherwise the state is
        // left as it was.
        if (isEmulator()) {
            setInstrumentedState(TriState.YES);
            return;
        }
        if (!identifier.startsWith("com.apple.") && isAppInstrumentedInForeground(getLaunchTimeout())) {
            setInstrumentedState(TriState.YES);
        }
    }

    /**
     * Instrumentation check window: 1500 ms for remote devices and 1000 ms locally.
     */
    private int getLaunchTimeout() {
        return getDeviceInfo().isRemote() ? 1500 : 1000;
    }

    private boolean isTaskLaunch(String application) {
        return application.toLowerCase().startsWith("l:") || application.toLowerCase().startsWith("task:");
    }

    private boolean isSchemeUrl(String application) {
        return application.toLowerCase().startsWith("scheme:");
    }

    /**
     * After a successful launch on devices with non-instrumented dumps, the injector's app socket
     * is closed. An instrumented launch other than the launch agent waits 1.5 s and asks for the
     * version. It waits 1.5 s more when the app answers, or 2 s when asking throws. A failed
     * launch waits 2 s before returning false.
     */
    private boolean startAndVerify(String application, boolean instrumented) {
        boolean launched = false;
        if (launchApp(application)) {
            launched = true;
            if (supportsNonInstrumentedDump() && null != injector) {
                ((IosInjector) injector).closeSocketForAppChange();
            }
            if (instrumented && !"com.torlelin.LaunchAgent".equals(application)) {
                try {
                    // the version request blocks until the instrumented application answers
                    ThreadWaits.sleep(1500);
                    if (getVersionStream() != null) {
                        ThreadWaits.sleep(1500);
                    }
                } catch (Exception e) {
                    ThreadWaits.sleep(2000);
                }
            }
        } else {
            ThreadWaits.sleep(2000);
        }
        return launched;
    }

    /**
     * Null when the request throws; the message, if any, is logged at debug level only.
     */
    public ByteArrayOutputStream getVersionStream() {
        ByteArrayOutputStream stream = null;
        try {
            stream = getAgentInfo().requestCommand("version", Collections.<String, String>emptyMap());
        } catch (Exception e) {
            if (e.getMessage() != null) {
                _log.debug(e.getMessage());
            }
        }

        return stream;
    }

    /**
     * Polls a ReadyCheckCallable through the task executor until it gives a non-null answer or
     * initialDelayMillis (at least 50) have passed. Each attempt waits at most that long. Example:
     * with 1000, a callable answering false on the first try returns false at once, while timeouts
     * are retried until 1 s has elapsed. A null answer counts as false.
     */
    public boolean isAppInstrumentedInForeground(int initialDelayMillis) {
        Boolean result = false;
        ReadyCheckCallable callable;
        long timeout;
        callable = new ReadyCheckCallable(this);

        initialDelayMillis = initialDelayMillis < 50 ? 50 : initialDelayMillis;
        timeout = System.currentTimeMillis() + initialDelayMillis;
        while (System.currentTimeMillis() < timeout) {
            try {
                result = TaskExecutor.getInstance().submit("InstrumentedAliveSubmit", callable)
                        .get(initialDelayMillis, TimeUnit.MILLISECONDS);
                if (result != null) {
                    break;
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                _log.info("Couldn't find instrumented app in foreground");
            }
        }
        return result != null ? result : false;
    }

    /**
     * Resolves an unknown state with a check bounded by the launch timeout. Then, for an
     * instrumented app, it polls the dump every 500 ms until the "Instrumented iOS application"
     * text no longer has exactly one match, or timout ms have passed.
     */
    public void waitForInstrumented(long timout, TriState instrumentedState) {
        if (instrumentedState == TriState.UN_KNOWN) {
            if (isAppInstrumentedInForeground(getLaunchTimeout())) {
                instrumentedState = TriState.YES;
            }
        }

        long timeout = System.currentTimeMillis() + timout;
        if (instrumentedState == TriState.YES) {
            while (System.currentTimeMillis() < timeout) {
                DumpNode dump = dumpUi(DumpOptions.getDefaultInstance());
                ElementFinder finder = ElementFinder.getInstance();
                DumpNode[] instrumentedBox = finder.findArray("//*[contains(@text,'Instrumented iOS application')]", dump, true, false);

                if (instrumentedBox == null || instrumentedBox.length != 1) {
                    return;
                }
                ThreadWaits.sleep(500);
            }
        }
    }

    private void pauseIfRemote() {
        // A 1 s pause for remote devices before the direct launch.
        if (getDeviceInfo().isRemote()) {
            ThreadWaits.sleep(1000);
        }
    }

    @Override
    public void onAndroidEvent(ScreenMode o) {
        // Screen mode events are forwarded to the injector when one exists and dropped otherwise.
        if (getAgentInfo() != null) {
            getAgentInfo().onDeviceEvent(o);
        }
    }

    public void setAppName(String value) {
    }

    /**
     * Closes the named app, or the front-most one when the name is empty, and returns whether it
     * closed. SpringBoard, also given as "SPRINGBOARD", is never closed. The route depends on the
     * device: isLocalDevice refuses, remote devices ask the management service, instrumented
     * devices close the current app through the injector, and others close it through
     * IosDeviceManager.
     */
    @Override
    public boolean applicationClose(String application) {
        boolean appClosed = false;
        String frontAppBundleId = null;
        IosDevicesService ios_device_client = null;
        try {
            resetState();
            if (application != null && application.startsWith("cloud:")) {
                application = resolveCloudBundleId(stripCloudPrefix(application));
            }
            try {
                frontAppBundleId = IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).getFrontMostApp();
            } catch (Exception e) {
                _log.warn("Could not retrieve current frontmost application bundle id.");
            }

            // The remote client is created up front with a 120 s timeout, so it exists both for
            // the kill call and for the error path that clears the front-most record; the finally
            // block closes it.
            if (deviceInfo.isRemote()) {
                String[] address = deviceInfo.getRemoteAgent().split(":");
                int port = Integer.parseInt(address[1]);
                ios_device_client = AgentManagementClientFactory.createIosService(address[0], port, 120000, deviceInfo.isAgentSecured());
            }

            if (Strings.isNullOrEmpty(application)) {
                if (Strings.isNullOrEmpty(frontAppBundleId)) {
                    return false;
                } else {
                    application = frontAppBundleId;
                }
            }
            if (application != null) {
                if (application.equals("SPRINGBOARD")) {
                    application = "com.apple.springboard";
                }
                if (application.equals("com.apple.springboard")) {
                    return false;
                }
            }
            if (deviceInfo.isLocalDevice()) {
                _log.warn("Cannot close application for WIFI connected device");
                return false;
            } else if (deviceInfo.isRemote()) {
                try {
                    appClosed = ios_device_client.killApplication(application, deviceInfo.getSerialNumber());
                    if (appClosed) {
                        goToHomeScreen();
                    }
                } catch (Exception e) {
                    _log.error("could not close application " + application + " on " + deviceInfo.getSerialNumber() + " at " + deviceInfo.getRemoteAgent(), e);
                    return false;
                }

            } else if (!isNonInstrumented()) {
                getAgentInfo().closeCurrentApplication();
                appClosed = true;
            } else {
                appClosed = IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).closeApp(application);
                // If closing by the given id fails, the next try uses an installed bundle id that
                // ends in "." plus that id, as found by findProvisionedBundle.
                if (!appClosed) {
                    String bundleId = findProvisionedBundle(application);
                    _log.warn("Free provisioning program, will try to close the app: " + bundleId);
                    if (bundleId != null) {
                        appClosed = IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).closeApp(bundleId);
                    }
                }
                // After a close, the device manager's foreground records are set to SpringBoard
                // with an empty label before going home.
                if (appClosed) {
                    IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).setForegroundApp("com.apple.springboard");
                    IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).setForegroundLabel("");
                    goToHomeScreen();
                }
            }
        } catch (Exception e) {
            // On failure the front-most app record is cleared, remotely through the service or
            // locally in the manager, and false is returned.
            _log.error(e.getMessage(), e);
            if (deviceInfo.isRemote()) {
                if (ios_device_client != null) {
                    ios_device_client.setCurrentFrontMostApp(deviceInfo.getSerialNumber(), "");
                }
            } else {
                IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).setForegroundApp("");
            }
            appClosed = false;
        } finally {
            if (ios_device_client != null) {
                AgentManagementClientFactory.closeClient(ios_device_client);
            }
        }

        return appClosed;
    }

    @Override
    public void reconnectBrowser() {

    }

    @Override
    public String getDeviceScheme() {
        return "ios_app:";
    }

    @Override
    public com.torlelin.image.agent.iphone.iosbridge.IosDevice getIosBridge() {
        // Returns controlObject cast to the bridge type; it is null before a bridge is found and
        // after disconnect.
        return (com.torlelin.image.agent.iphone.iosbridge.IosDevice) controlObject;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Asks for the native element attribute "getListdOfValues:" plus rows and splits the answer on
     * ";;;" after dropping one leading delimiter. Example: ";;;Red;;;Green" gives ["Red",
     * "Green"]; null or empty gives an empty array. Failures become an operation-failure
     * InternalException naming the node.
     */
    private String[] readPickerValues(DumpNode node, int rows) {
        String[] values;
        try {
            NativeElementAttributes attributes = new NativeElementAttributes(this, node);
            String str = attributes
                    .getAttribute("getListdOfValues:" + rows);
            String delim = ";;;";
            if (str != null && !str.isEmpty()) {

                if (str.startsWith(delim))
                    str = str.substring(delim.length());

                values = str.split(delim);
            } else {
                values = new String[0];
            }
        } catch (Exception e) {
            throw new InternalException(e, "Failed to get all values for picker: " + node
                    + "", InternalException.OPERATION_FAILURE);
        }

        return values;
    }

    /**
     * A non-clickable picker is turned with swipes by movePickerWheel, where rows becomes the
     * wheel, windowName the direction and index the step count. A clickable one is moved by the
     * XCTest automation with the same values and its bounds. A null node throws.
     */
    @Override
    public void performOption(DumpNode nativeDump, int rows, String windowName, int index) {
        if (nativeDump != null) {
            if (!nativeDump.isClickable()) {
                _log.debug("Got instrumented element for move picker wheel");
                movePickerWheel(nativeDump, rows, windowName, index);
            } else {
                String clazz = nativeDump.getPropertyValue("class");
                if (clazz != null && clazz.equalsIgnoreCase(IosElementType.UIAView
                        .toString())) {
                    clazz = nativeDump.getPropertyValue("knownSuperClass");
                }
                String elementType = normalizeClass(clazz);
                getInstrumentation()
                        .getUiAutomation()
                        .moveWheel(elementType,
                                nativeDump.getVisibleBounds().x,
                                nativeDump.getVisibleBounds().y,
                                nativeDump.getVisibleBounds().width,
                                nativeDump.getVisibleBounds()
                                        .height, String.valueOf(rows),
                                index, windowName);
            }
        } else {
            throw new InternalException(null, "Picker element is missing", InternalException.INTERNAL_ERROR);
        }
    }

    @Override
    public String[] getPickerValues(DumpNode nativeDump, int rows) {
        String[] result;
        if (nativeDump != null) {
            if (!nativeDump.isClickable()) {
                result = readPickerValues(nativeDump, rows);
            } else {
                String clazz = nativeDump.getPropertyValue("class");
                if (clazz != null && clazz.equalsIgnoreCase(IosElementType.UIAView
                        .toString())) {
                    clazz = nativeDump.getPropertyValue("knownSuperClass");
                }
                String elementType = normalizeClass(clazz);
                result = getInstrumentation()
                        .getUiAutomation()
                        .queryElements(elementType,
                                nativeDump.getVisibleBounds().x,
                                nativeDump.getVisibleBounds().y,
                                nativeDump.getVisibleBounds().width,
                                nativeDump.getVisibleBounds().height, rows);
            }
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * Normalizes the class with UIAView as the fallback given to StringHelper.normalize, and maps
     * UIDatePicker to UIADatePicker.
     */
    private String normalizeClass(String clazz) {
        String elementType = StringHelper.normalize(clazz,
                IosElementType.UIAView.toString());

        if (elementType.equals("UIDatePicker")) {
            elementType = "UIADatePicker";
        }
        return elementType;
    }

    /**
     * valueToReturn "uiautomation" runs type as a script on the injector, or gives "" without one.
     * For "text" or "index" on an element whose locator contains "PickerView", the base result is
     * then used to scroll the picker through captureRegion with index 2. boundsElement is cast to
     * NativeElement on that path.
     */
    @Override
    public String resolveValue(String valueToReturn, String type) {
        if ("uiautomation".equalsIgnoreCase(valueToReturn)) {
            return getAgentInfo() == null ? "" : getAgentInfo().runScript(type);
        }
        boolean containsPickerView = false;
        if ((valueToReturn.equals("text") || valueToReturn.equals("index"))
        ) {
            NativeElement nativeElement = (NativeElement) boundsElement;
            if (nativeElement.getLocator() != null) {
                containsPickerView = nativeElement.getLocator()
                        .contains("PickerView");
            }
        }
        String resolvedValue = super.resolveValue(valueToReturn,
                type);
        Point location = new Point(boundsElement.getLocation().getX(),
                boundsElement.getLocation().getY());
        Dimension size = new Dimension(boundsElement.getSize().getWidth(),
                boundsElement.getSize().getHeight());
        if (containsPickerView)
            captureRegion(
                    resolvedValue,
                    new Rectangle(location, size),
                    2, false);

        return resolvedValue;
    }

    /**
     * Reads a comma list in which parts 0 and 2 each hold a value after a colon: part 0 is the
     * current index and part 2 an x offset inside the rectangle. It drags vertically at that x
     * from the rectangle's middle by index percent of the screen height and back. Current index 0
     * drags up then down, above 0 down then up, and a negative index throws. Fewer than three
     * parts do nothing.
     */
    @Override
    public void captureRegion(String resolvedValue, Rectangle rectangle,
                              int index, boolean fromAttribute) {
        String[] attrArr = resolvedValue.split(",");
        // Scale applies only to values read from an attribute. Example: scale 2, a rectangle at x
        // 100 and offset 15 give x = 230.
        double scale = fromAttribute ? getScale() : 1.0;
        if (attrArr.length >= 3) {
            ThreadWaits.sleep(500);
            Float x = Float
                    .valueOf(attrArr[2].split(":")[1].trim());

            int fromX = (int) (scale * (rectangle
                    .getLocation()
                    .getX() + x.intValue()));
            int toX = fromX;
            int fromY, toY;

            fromY = (int) (scale * (rectangle.getLocation().getY() + (int) (rectangle
                    .getSize().getHeight() / 2.0)));
            // Landscape enlarges the percentage by 1 on an iPad and by 3 otherwise. Example: index
            // 2 on a landscape phone with screen height 750 moves 750 * 5 / 100 = 37 pixels.
            if (isLandscape()) {
                if (getDeviceConfig().isIPad()) {
                    index = index + 1;
                } else {
                    index = index + 3;
                }
            }
            toY = fromY - (int) (getScreenSize()
                    .getHeight() * (index / 100.0));
            int currentIndex = Integer.parseInt(attrArr[0].split(":")[1]
                    .trim());
            long duration = TimeUnit.SECONDS.toMillis(1);
            if (currentIndex == 0) {
                drag(0, fromX, fromY, toX, toY,
                        duration);
                drag(0, fromX, toY, toX, fromY,
                        duration);
            } else if (currentIndex > 0) {
                drag(0, fromX, toY, toX, fromY,
                        duration);
                drag(0, fromX, fromY, toX, toY,
                        duration);
            } else {
                throw new InternalException(null, "The Picker doesn't contain the index/text",
                        InternalException.USER_INPUT_ERROR);
            }
        }
    }

    /**
     * Supports "cpu" or "memory" with an optional ":package" (default "total"), and "battery".
     * Example: "memory:com.example.app" reads the MEMORY metric of that package from the latest
     * monitor sample. A sample older than 10 s gives "-1", and a missing package, metric or
     * monitor gives "0.0". Any other name throws a user-input InternalException.
     */
    @Override
    public String getCounterValue(String propName) {
        if (propName == null) {
            return "-1";
        }
        boolean isCpu = propName.toLowerCase().startsWith(
                "cpu".toLowerCase());
        boolean isMemory = propName.toLowerCase().startsWith(
                "memory".toLowerCase());

        if (isCpu || isMemory) {
            String packageName = "total";
            Double statValue = 0.00;
            String[] nameData = propName.split(":", 2);
            if (nameData.length > 1) {
                String strColumn = nameData[0].toLowerCase();
                packageName = nameData[1];
            }
            com.torlelin.monitor.DeviceMonitor monitor = com.torlelin.monitor.DeviceMonitorManager.getInstance()
                    .getMonitor(getDeviceInfo().getSerialNumber());
            if (monitor != null) {
                long now = new Date().getTime();
                DeviceMonitorSample sample = monitor
                        .getLatestSample();
                if (now - sample.getTime().getTime() > 10000) {
                    _log.debug("Last device monitor sample time is too old.");
                    return "-1";
                }
                Map<com.torlelin.monitor.MonitorMetric, Double> packageMeasurements = sample.getPackageMeasurements(packageName);
                if (packageMeasurements != null) {
                    if (isCpu) {
                        statValue = packageMeasurements.get(com.torlelin.monitor.MonitorMetric.CPU);
                    } else {
                        statValue = packageMeasurements.get(com.torlelin.monitor.MonitorMetric.MEMORY);
                    }
                }
                if (statValue == null) {
                    statValue = 0.00;
                }
            }
            return statValue.toString();
        } else if ("battery".equalsIgnoreCase(propName)) {
            // Battery: injectors whose getPriority exceeds 330 use the base implementation. Others
            // read the monitor data and return its first two values separated by a tab.
            if (getAgentInfo().getPriority() > 330) {
                return super.getCounterValue(propName);
            } else {
                Number[] data = null;
                try {
                    data = getAgentInfo().readMonitorData();
                    return "" + data[0] + "\t" + data[1];
                } catch (Exception e) {
                    throw new RuntimeException("Could not get monitor data", e);
                }
            }
        }
        throw new InternalException(
                null,
                "Supports only the following counter format: (cpu|memory|battery)[:<packageName>]",
                InternalException.USER_INPUT_ERROR);
    }

    /**
     * Returns the XCTest tree directly when only non-instrumented elements are asked for and the
     * automation exists, and the nested tree when makeManipulatable is false. Otherwise it dumps
     * and flattens, and in landscape rotates each frame back to screen orientation. A
     * RuntimeException falls back to the automation dump, with disableWebdriverOnFailure as the
     * flatten flag; without automation it is rethrown.
     */
    public UIElement[] dumpElements(int x, int y, boolean makeManipulatable,
                                    boolean disableWebdriverOnFailure, DumpOptions dumpOptions,
                                    String[] selectedUIArgs) {
        if (dumpOptions.isNonInstrumentedOnly() && getInstrumentation().hasUiAutomation()) {
            return dumpUiTree(disableWebdriverOnFailure, dumpOptions, selectedUIArgs);
        }
        try {
            if (!makeManipulatable) {
                return dumpUiTree(makeManipulatable, dumpOptions, selectedUIArgs);
            }
            int screenHeight = (int) (getAgentInfo().getScreenHeight() / getScale());
            Point devicePoint = toDeviceCoordinates(x, y);
            x = devicePoint.x;
            y = devicePoint.y;
            UIElement[] list = dumpUiTree(makeManipulatable, dumpOptions, selectedUIArgs);

            // Landscape rotation in points: new y is screenHeight/scale - (x + width), new x is
            // the old y, and width and height swap. Example: height 750 at scale 2 is 375 points,
            // so a frame at x 10 and y 20, 30 wide and 40 high, becomes x 20 and y 335, 40 wide
            // and 30 high.
            if (getAgentInfo().isLandscape()) {
                if (list != null) {
                    for (UIElement uiElement : list) {
                        double tempY = uiElement.accessibilityFrame.origin.y;
                        double maxImageHeight = getAgentInfo()
                                .getScreenHeight()
                                / getScale();
                        uiElement.accessibilityFrame.origin.y = maxImageHeight
                                - (uiElement.accessibilityFrame.origin.x + uiElement.accessibilityFrame.size.width);
                        uiElement.accessibilityFrame.origin.x = tempY;

                        double temp = uiElement.accessibilityFrame.size.height;
                        uiElement.accessibilityFrame.size.height = uiElement.accessibilityFrame.size.width;
                        uiElement.accessibilityFrame.size.width = temp;
                    }
                }
            }

            return list;
        } catch (RuntimeException e) {
            long startTime = System.currentTimeMillis();
            if (getInstrumentation().hasUiAutomation()) {
                UIElement[] elements = dumpUiTree(disableWebdriverOnFailure, dumpOptions, selectedUIArgs);
                long endTime = System.currentTimeMillis();
                _log.debug("Ui automation dump time: " + (endTime - startTime));
                return elements;
            } else {
                throw e;
            }
        }
    }

    /** The UI tree in front (instrumented or XCTest dump) as a dump in screen coordinates; null when the app gave none. */
    @Override
    public DumpNode dumpUi(DumpOptions options) {
        // makeManipulatable false keeps the nested tree that the dump node is built from.
        UIElement[] roots = dumpElements(-1, -1, false, false, options, null);
        if (roots == null || roots.length == 0) {
            return null;
        }
        UIElement top = roots[0];
        // Several roots are wrapped under an empty parent element, so the dump has a single root.
        if (roots.length > 1) {
            top = new UIElement();
            top.subviews = roots;
        }
        // The transform carries the scale, the orientation, the screen size and whether the
        // version is below 8.0, which the dump uses to map element frames to screen coordinates.
        UIElementDumpNode dump = new UIElementDumpNode(top, null, new RotatedScaledRectTransform(getScale(),
                getAgentInfo().isLandscape(), getScreenSize(), !isVersionAtLeast(8.0), getVersion()), null);
        dump.init();
        return dump;
    }

    @Override
    public DumpNode getDump() {
        return dumpUi(DumpOptions.getDefaultInstance());
    }

    /**
     * Fetches the JSON dump in up to five attempts, 1 s apart, and throws the last error after the
     * fifth. An empty "[]" answer or a screen-size error marks the foreground app disabled in the
     * device manager and relaunches it, except for SpringBoard and one more excluded bundle id. On
     * the empty path the dump is retaken only when marking returns true and the relaunch works.
     */
    public UIElement[] dumpUiTree(boolean makeManipulatable, DumpOptions dumpOptions, String[] selectedUIArgs) {
        long startTime = System.currentTimeMillis();
        String dump = null;
        for (int retry = 0; retry < 5; ++retry) {
            try {
                dump = getInstrumentation().dump(dumpOptions);
                if (dump != null && dump.trim().equals("[]")) {
                    // Empty dump: relaunch the foreground application and dump again
                    String fg = getInstrumentation().getUiAutomation()
                            .getCurrentBundleId();
                    if (fg != null && !"com.apple.springboard".equals(fg) && !"com.torlelin.Paltiel".equals(fg)) {
                        if (IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).markAppDisabled(fg)) {
                            boolean relaunched = launchApp(fg);
                            if (relaunched) {
                                dump = getInstrumentation().dump(dumpOptions);
                            }
                        }
                    }
                }
                // The raw JSON is also handed back in selectedUIArgs[0] when the caller passes a
                // non-empty array.
                if (selectedUIArgs != null && selectedUIArgs.length > 0) {
                    selectedUIArgs[0] = dump;
                }
                break;
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg != null && msg
                        .contains("Could not perform operation: Can not retrieve screen size.")) {
                    String fg = getInstrumentation().getUiAutomation()
                            .getCurrentBundleId();
                    if (fg != null && !"com.apple.springboard".equals(fg) && !"com.torlelin.Paltiel".equals(fg)) {
                        IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).markAppDisabled(fg);
                        launchApp(fg);
                    }
                }
                _log.error("Cannot create dump: " + e.getMessage() + " will retry");
                ThreadWaits.sleep(1000);
                if (retry == 4) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }

        UIElement[] uiElements = null;

        JsonParser parser = new JsonParser();

        _log.debug(dump);

        // A null dump can come only from a successful attempt, and it returns null.
        if (dump == null) return null;

        JsonReader reader = new JsonReader(new StringReader(dump));
        Gson gson = new Gson();
        JsonElement root = parser.parse(reader);

        // Bundle-launching devices answer with one XCTest root object, converted to a UIElement;
        // others answer with an array of UIElements.
        if (supportsBundleLaunchOnDevice()) {
            XCTestUIElement child = gson.fromJson(root,
                    XCTestUIElement.class);
            uiElements = new UIElement[]{child.getAsUIElement()};
        } else {
            uiElements = gson.fromJson(
                    root,
                    UIElement[].class);
        }
        markAutomatorElements(uiElements);

        // Without makeManipulatable the nested tree is returned; with it, every element is
        // collected into one flat array.
        if (!makeManipulatable) {
            return uiElements;
        }

        _log.debug("gson object size: " + uiElements.length);
        List<UIElement> elementsList = new ArrayList<>();
        for (UIElement element1 : uiElements) {
            UIElement.collectElementIn(-1, -1, element1, elementsList);
        }
        long endTime = System.currentTimeMillis();
        _log.debug("UI grap " + (endTime - startTime) + " element count = "
                + elementsList.size());
        return elementsList.toArray(new UIElement[0]);
    }

    /**
     * Recursively flags the whole tree, roots and every subview, as automator elements.
     */
    private void markAutomatorElements(UIElement... uiElements) {
        if (uiElements == null) {
            return;
        }
        for (UIElement element : uiElements) {
            element.isAutomator = true;
            if (element.subviews != null) {
                for (UIElement subView : element.subviews) {
                    markAutomatorElements(subView);
                }
            }
        }
    }

    @Override
    public InputHandler getAgent() {
        return injector;
    }

    @Override
    public String[] getAllSms(long timestamp) {
        return null;
    }

    /**
     * At version 8.41 and above, the browser ipa (bin/ipas/Browser.ipa) is resigned to learn its
     * bundle id, falling back to the default browser package on failure. An installed browser
     * without relaunch is simply launched. Otherwise the browser must already run or start on
     * request, or a RuntimeException asks for a manual start. Depending on the injector state, it
     * is then launched through invoke, or as a "task:" launch.
     */
    @Override
    protected void launchBrowser(boolean relaunch) {
        ArgumentMap arg = ArgumentMap.create();
        arg.put("relaunch", relaunch);
        String bundleId = DeviceUtils.browserPackage;
        if (isVersionAtLeast(8.41)) {
            try {
                File dir = new File(System.getProperty("user.dir"), "bin");
                File dir2 = new File(dir, "ipas");
                File inputIpa = new File(dir2, "Browser.ipa");
                File provisioned = provision(inputIpa, "Browser");
                bundleId = IosInstrumentation.resolveBundleId(provisioned);
            } catch (Exception e) {
                bundleId = DeviceUtils.browserPackage;
            }
            boolean agentInstalled = isAppInstalled("Browser", true);
            if (!relaunch && agentInstalled) {
                launchApp(bundleId);
                return;
            }
            if (!isAgentRunning(bundleId, false)) {
                throw new RuntimeException("Could not start Simple Browser - please start it manually.");
            }
        }

        try {
            IosInjector injector = (IosInjector) this.injector;
            if (injector != null) {
                // invoke runs when an app is launched in the foreground without a running
                // screenshot supplier, or when no app is launched but the injector is connected.
                // The "task:" launch below runs when neither holds or when this throws.
                boolean relaunchNeeded = injector.isAppLaunched() && !injector.isInBackground() && !injector.isScreenshotSupplierRunning();
                boolean bundleLaunchNeeded = !injector.isAppLaunched() && injector.connected;

                if (relaunchNeeded || bundleLaunchNeeded) {
                    invoke(bundleId, arg);
                    return;
                }
            }
        } catch (Exception e) {
            _log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.",
                    e);
        }

        try {
            invoke("task:" + bundleId, arg);
        } catch (Exception e) {
            _log.warn(
                    "Failure. Cannot not launch instrumented browser through iOS bridge.", e);
        }
    }

    @Override
    @SneakyThrows
    public boolean isCompatibleWith(HardwareKey action) {
        if (doubleHomeEnabled) {
            sendDoubleHome();
        }
        return true;
    }

    /**
     * Full control only. Bundle-launching devices use the two-finger pinch, which can also be
     * horizontal; other devices refuse horizontal and use the legacy pinch. Both treat percent as
     * a radius in screen units.
     */
    @Override
    public boolean pinch(boolean zoomIn, int anchorX, int anchorY, int percent, boolean horizontal) {
        if (!isFullControl()) {
            throw new InternalException(null, "Pinch is supported only in full control mode", InternalException.INTERNAL_ERROR);
        }
        boolean result = false;
        Point anchor = new Point(anchorX, anchorY);

        if (supportsBundleLaunchOnDevice()) {
            result = pinchIos9(zoomIn, anchorX, anchorY, percent, anchor, horizontal);
        } else {
            if (horizontal) {
                throw new InternalException(null, "horizontal pinch is only supported on iOS 9 and above", InternalException.USER_INPUT_ERROR);
            }

            result = pinchWithinBounds(zoomIn, anchorX, anchorY, percent, anchor);
        }

        return result;
    }

    /**
     * Zoom in requires the anchor plus percent to stay within the screen width and height; zoom
     * out requires the anchor minus percent to be non-negative. The start point lies percent above
     * the anchor. Agent failures are reported as false.
     */
    private boolean pinchWithinBounds(boolean _zoomIn, int anchorX, int anchorY, int percent, Point _anchor) {
        boolean result = false;

        if (_zoomIn) {
            if (_anchor.x + percent > getScreenSize().getWidth()
                    || _anchor.y + percent > getScreenSize().getHeight()) {
                throw new RuntimeException("the radius is out of the screen");
            }
        } else if (_anchor.x - percent < 0
                || _anchor.y - percent < 0) {
            throw new RuntimeException("the radius is out of the screen");
        }
        Point startPoint = new Point(anchorX, anchorY - percent);
        try {
            getAgentInfo().pinchLegacyOrDrag(_zoomIn, _anchor, startPoint);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Checks that the anchor is on screen and the radius fits along the pinch axis. It then places
     * two fingers 100 and 100 + radius*scale from the anchor on one side and moves them to the
     * mirrored points on the other side over 1500 ms; each point is clamped to the screen, and
     * zoom out swaps which finger starts near. Example: a vertical zoom in at anchor (300, 600)
     * with radius 50 and scale 2 starts at (300, 800) and (300, 700) and ends at (300, 400) and
     * (300, 500).
     */
    private boolean pinchIos9(boolean _zoomIn, int anchorX, int anchorY, int radius, Point _anchor, boolean horizontal) {
        boolean result = false;

        int tempJump = 100;
        Point firstPoint = null;
        Point secondPoint = null;
        Point endFirstPoint = null;
        Point endSecondPoint = null;
        long duration = 1500;

        if (radius < 0) {
            throw new InternalException(null, "Radius parameter should be positive value.", InternalException.USER_INPUT_ERROR);
        }

        // check bounds
        if (horizontal) {
            if ((_anchor.y > getScreenSize().getHeight())
                    || (_anchor.x + radius > getScreenSize().getWidth())
                    || (_anchor.y < 0)
                    || (_anchor.x - radius < 0)) {
                throw new InternalException(null, "pinch is too close to screen bound", InternalException.USER_INPUT_ERROR);
            }
        } else {
            if ((_anchor.x > getScreenSize().getWidth())
                    || (_anchor.y + radius > getScreenSize().getHeight())
                    || (_anchor.x < 0)
                    || (_anchor.y - radius < 0)) {
                throw new InternalException(null, "pinch is too close to screen bound", InternalException.USER_INPUT_ERROR);
            }
        }

        int moveDist = (int) (radius * getScale());
        if (_zoomIn) {
            if (horizontal) {
                firstPoint = clampPoint(new Point(anchorX + tempJump + moveDist, anchorY));
                secondPoint = clampPoint(new Point(anchorX + tempJump, anchorY));
                endFirstPoint = clampPoint(new Point(anchorX - tempJump - moveDist, anchorY));
                endSecondPoint = clampPoint(new Point(anchorX - tempJump, anchorY));
            } else {
                firstPoint = clampPoint(new Point(anchorX, anchorY + tempJump + moveDist));
                secondPoint = clampPoint(new Point(anchorX, anchorY + tempJump));
                endFirstPoint = clampPoint(new Point(anchorX, anchorY - tempJump - moveDist));
                endSecondPoint = clampPoint(new Point(anchorX, anchorY - tempJump));
            }
        } else {
            if (horizontal) {
                firstPoint = clampPoint(new Point(anchorX + tempJump, anchorY));
                secondPoint = clampPoint(new Point(anchorX + tempJump + moveDist, anchorY));
                endFirstPoint = clampPoint(new Point(anchorX - tempJump, anchorY));
                endSecondPoint = clampPoint(new Point(anchorX - tempJump - moveDist, anchorY));
            } else {
                firstPoint = clampPoint(new Point(anchorX, anchorY + tempJump));
                secondPoint = clampPoint(new Point(anchorX, anchorY + tempJump + moveDist));
                endFirstPoint = clampPoint(new Point(anchorX, anchorY - tempJump));
                endSecondPoint = clampPoint(new Point(anchorX, anchorY - tempJump - moveDist));
            }
        }

        try {
            getAgentInfo().pinch(firstPoint, secondPoint, endFirstPoint, endSecondPoint, duration);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns a copy pulled into 0..width and 0..height of getScreenSize; a null point throws.
     */
    private Point clampPoint(Point point) {
        if (point == null) {
            throw new InternalException(null, "Point must't be null", InternalException.INTERNAL_ERROR);
        }
        Point newPoint = new Point(point);
        if (point.x > getScreenSize().getWidth()) {
            newPoint.x = (int) getScreenSize().getWidth();
        }
        if (point.x < 0) {
            newPoint.x = 0;
        }
        if (point.y > getScreenSize().getHeight()) {
            newPoint.y = (int) getScreenSize().getHeight();
        }
        if (point.y < 0) {
            newPoint.y = 0;
        }
        return newPoint;
    }

    @Override
    public boolean isEmulated() {
        return !supportsBundleLaunchOnDevice();
    }

    @Override
    public boolean isTablet() {
        return true;
    }

    @Override
    public void shake() {
        try {
            getAgentInfo().shake();
        } catch (Exception e) {
            throw new InternalException(null, "Failed to simulate Shake operation on the device:"
                    + e.getMessage(), InternalException.INTERNAL_ERROR);
        }
    }

    /**
     * Delegates to the wake monitor. Without one, it throws on a real device outside manual mode
     * and does nothing on a simulator or in manual mode.
     */
    public void wakeScreen() {
        if (monitor != null) {
            monitor.wakeScreen();
        } else {
            if (!StudioConfig.isManualMode() && !isEmulator()) {
                throw new RuntimeException("The connection to the device was lost");
            }
        }
    }

    /**
     * Finds the UITableView elements, picks the one with the same location and size as element,
     * and taps the centre of the table at that position. No match returns a result carrying an
     * error message and true.
     */
    @Override
    public OperationResult performOnElement(String operation, int timeOrCount,
                                            int duration, WebElement element) {

        List<WebElement> elements = findElements("class", "UITableView");
        int row = 0;
        for (WebElement e : elements) {
            if (e.getLocation().equals(element.getLocation())
                    && e.getSize().equals(element.getSize())) {
                return performTapOnTable("view:'UITableView'",
                        row, duration);
            }
            row++;
        }
        return new OperationResult("the element must have the property class " +
                "\"UITableView\"", true);
    }

    /**
     * The two alert properties accept exactly "true" or "false". True installs dismiss or accept
     * rules on the injector and sets the alert feature's action; false clears the rules and sets
     * NONE; anything else throws. Other names go to the base class.
     */
    @Override
    public void setPropertyValue(String name, String value) {
        if ("ios.auto.dismiss.alerts".equals(name)) {
            AlertHandler ah = (AlertHandler) getOrAddFeature(DevicePermission.ALERT_HANDLING, new AlertHandler());
            if ("true".equals(value)) {
                getAgentInfo().setAlertsHandlingRules(AlertHandlingRules.dismissRules);
                ah.setHandlingAction(HandlingAction.DISMISS);
            } else if ("false".equals(value)) {
                getAgentInfo().setAlertsHandlingRules(Collections.emptyMap());
                ah.setHandlingAction(HandlingAction.NONE);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, InternalException.USER_INPUT_ERROR);
            }
        } else if ("ios.auto.accept.alerts".equals(name)) {
            AlertHandler ah = (AlertHandler) getOrAddFeature(DevicePermission.ALERT_HANDLING, new AlertHandler());
            if ("true".equals(value)) {
                getAgentInfo().setAlertsHandlingRules(AlertHandlingRules.acceptRules);
                ah.setHandlingAction(HandlingAction.ACCEPT);
            } else if ("false".equals(value)) {
                getAgentInfo().setAlertsHandlingRules(Collections.emptyMap());
                ah.setHandlingAction(HandlingAction.NONE);
            } else {
                throw new InternalException(null, "Illegal value " + value + " for property " + name, InternalException.USER_INPUT_ERROR);
            }
        } else {
            _log.debug("Property " + name + " will be handled generically");
            super.setPropertyValue(name, value);
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void setLandscapeLocked(boolean locked) {
        instrumentedTypingDisabled = !locked;
    }

    @Override
    public boolean isPaused() {
        return !instrumentedTypingDisabled;
    }

    /**
     * The UI automation's getServerVersion answer is resolved with InetAddress.getByName. A null
     * answer or an unresolvable name becomes an InternalException.
     */
    @Override
    public InetAddress getWifiAddress() {
        if (!getInstrumentation().hasUiAutomation()) {
            throw new InternalException(null, "This option is not supported on this device",
                    InternalException.USER_INPUT_ERROR);
        } else {
            String inetAddress = getInstrumentation().getUiAutomation().getServerVersion();
            InetAddress address = null;
            try {
                if (inetAddress == null)
                    throw new UnknownHostException("no local_ip answer");
                address = InetAddress.getByName(inetAddress);
            } catch (UnknownHostException e) {
                _log.warn("Failed to get local WiFi address", e);
                throw new InternalException(e, "This option is not supported on this device", InternalException.UNKNOWN);
            }

            return address;
        }
    }

    /** Marks a web dump in progress (Controller's element search), as every device does. */
    @Override
    public void setLocked(boolean enabled) {
        super.setLocked(enabled);
    }

    @Override
    public void setSerialNumber(String sn) {
        // Passes the value on as the injector's dump parameters.
        getAgentInfo().setDumpParameters(sn);
    }

    @Override
    public String getDeviceTime() {
        String time;
        // Non-instrumented, bundle-launching devices read the time from the XCTest automation;
        // others use the base implementation.
        if (supportsBundleLaunchOnDevice() && isNonInstrumented()) {
            time = getInstrumentation().getUiAutomation().getDeviceTime();
        } else {
            time = super.getDeviceTime();
        }
        return time;
    }

    /**
     * Performs the hardware key and returns true. Orientation toggles between 0 and 90, Unlock
     * types the "{unlock}" token, and Home returns true with no action. Keys not listed throw an
     * internal-error InternalException.
     */
    @Override
    public boolean isSameDeviceInfo(HardwareKey o) {
        if (o == HardwareKey.ChangeOrientation) {
            if (getAgentInfo().isLandscape()) {
                getAgentInfo().setOrientation(0);
            } else {
                getAgentInfo().setOrientation(90);
            }
            return true;
        }

        if (o == HardwareKey.Landscape) {
            getAgentInfo().setOrientation(90);
            return true;
        }

        if (o == HardwareKey.Portrait) {
            getAgentInfo().setOrientation(0);
            return true;
        }

        if (o == HardwareKey.Unlock) {
            sendUnlockScreen();
            return true;
        }

        if (o == HardwareKey.CloseKeyboard) {
            closeKeyboard();
            return true;
        }

        if (o == HardwareKey.RecentApps) {
            openRecentApps();
            return true;
        }

        if (o == HardwareKey.Home) {
            return true;
        }

        throw new InternalException(null, "Button Click is not supported for button: " + o, InternalException.INTERNAL_ERROR);
    }

    /**
     * The token sends performGesture down its per-key path, where it maps to the UNLOCK button and
     * so to unlockDevice.
     */
    private void sendUnlockScreen() {
        performGesture("{unlock}", null, -1, false, -1, -1);
    }

    @Override
    public boolean sendKey(KeyEvent keyEvent) {
        return getAgentInfo().typeKeyEvent(keyEvent);
    }

    /**
     * Reuses the log collector while it runs and otherwise creates a new one; close cleans and
     * closes it.
     */
    @Override
    public LogBuffer getScreenshotSource() {
        if (null != screenshotSource && screenshotSource.isRunning()) {
            return screenshotSource;
        }
        screenshotSource = new IosLogCollector(1000, this);

        return screenshotSource;
    }

    /**
     * Closes the XCTest automation on bundle-launching devices. resumeDevice closes it too and
     * then calls getUiAutomation again.
     */
    @Override
    public void releaseResources() {
        if (getInstrumentation() != null && supportsBundleLaunchOnDevice()) {
            getInstrumentation().getUiAutomation().close();
        }
    }

    @Override
    public void resumeDevice() {
        getInstrumentation().getUiAutomation().close();
        getInstrumentation().getUiAutomation();
    }

    @Override
    public Date getLastActivityTime() {
        return injector == null ? null : injector.getLastActivity();
    }

    @Override
    public void applyAuthResponse(MockAuthenticationResponse response, int comType) {
        try {
            getInstrumentation().applyAuthResponse(response, comType);
        } catch (Exception e) {
            throw new InternalException(e, "Failed to set authentication request reply", InternalException.DEVICE_INTERACTION);
        }
    }

    @Override
    public void openRecentApps() {
        try {
            sendDoubleHome();
        } catch (IOException e) {
            _log.warn("Double home failed", e);
        }
    }

    /**
     * An empty list does nothing; a non-empty list requires a non-instrumented, bundle-launching
     * device. Each event is copied with its points passed through convertPoint, so landscape
     * gestures reach the agent rotated like single touches.
     */
    @Override
    public void applyGestures(List<GestureEvent> gestureEvents) {
        if (gestureEvents.isEmpty()) {
            _log.debug("Won't perform gesture, since no events for gesture were received");
            return;
        }

        if (!isNonInstrumented() || !supportsBundleLaunchOnDevice()) {
            throw new UnsupportedOperationException("Gesture supported only on iOS 9 and up, in Full-control mode.");
        }
        _log.debug("Perform gesture - fix coordinates if necessary.");
        List<GestureEvent> processedEvents = gestureEvents.stream()
                .map(event -> event.convert(this::convertPoint))
                .collect(Collectors.toList());
        getAgentInfo().handleMultiTouch(processedEvents);
    }

    public com.torlelin.device.Device getDeviceController() {
        return this;
    }

    /** The agent connection of this device (full control when automated); simulators have their own. */
    protected IosInjector createInjector(boolean supportSwitching, boolean recoveryEnabled) {
        // recoveryEnabled receives connectDevice's async flag.
        return new IosInjector(deviceInfo, this, isNonInstrumented(), supportSwitching, recoveryEnabled);
    }

    /** The ipa signed again with a profile that holds this device, as name.ipa in the profile's folder. */
    private File provision(File ipa, String name) {
        return ProvisioningProfiles.getInstance()
                .findProfile(deviceInfo.getDeviceSerialNumber(), true, IosInstrumentation.resolveBundleId(ipa), true)
                .resign(ipa, name, false);
    }

    /** Whether an app whose executable or bundle id ends with the name is installed on the device. */
    private boolean isAppInstalled(String name, boolean includeSystem) {
        for (SimulatorApp app : IosAppUtils.listApplications(deviceInfo.getSerialNumber(), includeSystem)) {
            if (name.equals(app.getBundleExecutable()) || app.getBundleId().endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app runs on the device; unless checkOnly, it is launched first when it does not. */
    private boolean isAgentRunning(String bundleId, boolean checkOnly) {
        IosDeviceManager manager = IosDeviceManager.forDevice(deviceInfo.getSerialNumber());
        if (manager.findProcessId(bundleId) > 0) {
            return true;
        }
        return !checkOnly && manager.launchApplication(bundleId) && manager.findProcessId(bundleId) > 0;
    }

    /** Installs the ipa on the device; with replace an installed copy is removed first. */
    private void installAgent(String ipaPath, boolean replace) {
        if (replace) {
            IosAppUtils.uninstallApplication(IosInstrumentation.resolveBundleId(new File(ipaPath)), deviceInfo.getSerialNumber());
        }
        IosDeviceManager.installApplication(ipaPath, deviceInfo.getSerialNumber());
    }

    /** The agent's install (InstallCommand): the ipa through the device library; an installed copy is replaced. */
    @Override
    public boolean installApplication(String appLocation, String name, int flags) {
        IosAppUtils.installApplication(appLocation, deviceInfo.getSerialNumber());
        return true;
    }

    /** The bundle ids of the installed apps (the agent's getInstalledApplications). */
    @Override
    public List<String> listApps(boolean includeSystemPackages) {
        return IosAppUtils.listApplications(deviceInfo.getSerialNumber(), includeSystemPackages).stream()
                .map(SimulatorApp::getBundleId).collect(Collectors.toList());
    }

    /** The uninstall that the agent and the device actions ask for (Controller.uninstall, UninstallApplicationAction). */
    @Override
    public boolean isEnabledFor(String bundleId, boolean removeData) {
        IosAppUtils.uninstallApplication(bundleId, deviceInfo.getSerialNumber());
        return true;
    }

    /**
     * Installs bin/ipas/Browser.ipa from the working directory without removing an installed copy
     * first.
     */
    private void installInstrumentedBrowser() {
        installAgent(new File(new File(new File(System.getProperty("user.dir"), "bin"), "ipas"), "Browser.ipa").getAbsolutePath(), false);
    }

    /** The bundle id under which a free provisioning program installed the app (team prefix added), or null. */
    private String findProvisionedBundle(String bundleId) {
        for (SimulatorApp app : IosAppUtils.listApplications(deviceInfo.getSerialNumber(), false)) {
            if (!app.getBundleId().equals(bundleId) && app.getBundleId().endsWith("." + bundleId)) {
                return app.getBundleId();
            }
        }
        return null;
    }

    private void clearSafariTab() {
        safariTabs.clearCache();
    }

    private void setInstrumentedState(TriState state) {
        instrumentedState = state;
    }

    /** Safari's back: a swipe from the left edge of the screen to the right. */
    private void goBackInSafari() {
        // Example: on a 750 by 1334 screen the drag runs from (1, 667) to (500, 667) in 300 ms.
        Dimension size = getScreenSize();
        drag(0, 1, size.height / 2, size.width * 2 / 3, size.height / 2, 300L);
    }

    /** Hides the on-screen keyboard, when one shows, with its return key. */
    public void closeKeyboard() {
        // Dumps the UI to look for a keyboard first, so each call costs a full dump. Without an
        // injector or a keyboard it returns. The XCTest path types a newline; the injector path
        // sends key code 10.
        IosInjector agent = getAgentInfo();
        if (agent == null || findKeyboardRegion(dumpUi(DumpOptions.getDefaultInstance())) == null) {
            return;
        }
        if (agent.hasUiAutomation()) {
            agent.getUiAutomation().type("\n");
        } else {
            agent.sendKey(10);
        }
    }

    /**
     * Turns an instrumented picker wheel by steps rows: each step is a swipe of one row (a fifth of the
     * wheel's height) up ("up") or down.
     */
    private void movePickerWheel(DumpNode picker, int wheel, String direction, int steps) {
        // A wheel index outside the picker's children falls back to the picker itself. Example: a
        // wheel 200 pixels high gives a row of 40, so 3 steps "up" are three 300 ms drags of -40
        // from its centre.
        DumpNode wheelNode = picker.getChildren() != null && wheel < picker.getChildren().size() ? picker.getChildren().get(wheel) : picker;
        Rectangle r = wheelNode.getVisibleBounds();
        int x = r.x + r.width / 2;
        int y = r.y + r.height / 2;
        int row = Math.max(1, r.height / 5);
        int dy = "up".equalsIgnoreCase(direction) ? -row : row;
        for (int i = 0; i < steps; i++) {
            drag(0, x, y, x, y + dy, 300L);
        }
    }

    /** Taps the table that is index-th of the locator's matches, holding for duration ms. */
    private OperationResult performTapOnTable(String locator, int index, int duration) {
        List<WebElement> tables = findElements("class", "UITableView");
        // An index out of range gives an error result instead of throwing.
        if (index < 0 || index >= tables.size()) {
            return new OperationResult("No table " + locator + " at index " + index, true);
        }
        WebElement table = tables.get(index);
        performSwipe(null, -1, table.getLocation().x + table.getSize().width / 2,
                table.getLocation().y + table.getSize().height / 2, 1, false, duration);
        return new OperationResult("", false);
    }

    /** Waits up to timeout ms for the usbmux bridge to report the device. */
    @Override
    public boolean waitForDevice(long timeout) {
        return super.startDevice(timeout);
    }

    /** Runs the script in the web view with the element as its first argument, through the web driver. */
    @Override
    public String getElementText(WebElement element, int index, String script, long timeout) {
        // Without a JavaScript-capable web driver the option is refused. The script's result is
        // returned through toString, or as null.
        if (!(webDriver instanceof JavascriptExecutor)) {
            throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
        }
        Object result = ((JavascriptExecutor) webDriver).executeScript(script, element);
        return result == null ? null : result.toString();
    }

    @Override
    public String getElementText(DumpNode dump, WebElement element, int index, String script, long timeout) {
        return getElementText(element, index, script, timeout);
    }

    @Override
    public String getWebProperty(DumpNode node, WebElement element, int elementIndex, String property, long timeout) {
        // Reads the attribute from the web element; the node, index and timeout are not used.
        return element.getAttribute(property);
    }

    /** What the instrumented app tells of itself, per endpoint (failed endpoints are left out). */
    @Override
    public Map<IosAppInfoEndpoint, String> getAppInfo() {
        Map<IosAppInfoEndpoint, String> info = new java.util.EnumMap<>(IosAppInfoEndpoint.class);
        for (IosAppInfoEndpoint endpoint : new IosAppInfoEndpoint[]{IosAppInfoEndpoint.APP_INFO, IosAppInfoEndpoint.BUNDLE_IDENTIFIER,
                IosAppInfoEndpoint.URL_SCHEMES, IosAppInfoEndpoint.BUNDLE_VERSION, IosAppInfoEndpoint.BUNDLE_VERSION_STR}) {
            try {
                info.put(endpoint, getAgentInfo().getAppInfo(endpoint));
            } catch (Exception e) {
                _log.debug("No " + endpoint + " from the app", e);
            }
        }
        return info;
    }

    /** The number of wheels (components) of the picker. */
    @Override
    public int getChildCount(DumpNode picker) {
        return picker.getChildren() == null ? 0 : picker.getChildren().size();
    }

    /** The selected value of the picker's wheel. */
    @Override
    public String readElementValue(DumpNode picker, int wheel) {
        // The wheel must exist among the picker's children, otherwise the list access throws.
        return picker.getChildren().get(wheel).getPropertyValue("value");
    }

    /** The index of the wheel's selected value among its values, or -1. */
    @Override
    public int getElementIndex(DumpNode picker, int wheel) {
        // The wheel number is passed to getPickerValues as its rows argument.
        return java.util.Arrays.asList(getPickerValues(picker, wheel)).indexOf(readElementValue(picker, wheel));
    }

    /** Selects the row of the picker's wheel through the UI automation. */
    @Override
    public void setTabIndex(DumpNode picker, Integer wheel, int row) {
        setPickerWheel(picker, wheel, String.valueOf(row), false);
    }

    /**
     * Sends the wheel and value to the automation with the picker's bounds and normalized class.
     * byValue says whether value is text to select or a row number, and the orientation argument
     * is false here.
     */
    private void setPickerWheel(DumpNode picker, int wheel, String value, boolean byValue) {
        Rectangle r = picker.getVisibleBounds();
        getInstrumentation().getUiAutomation().sendInput(normalizeClass(picker.getPropertyValue("class")), r.x, r.y, r.width, r.height,
                String.valueOf(wheel), value, byValue, false);
    }

    /** Picks a date (dd.mm.yyyy) on the date picker's month, day and year wheels; the error text, or null. */
    @Override
    public String readElementProperty(DumpNode picker, String date) {
        return pickDate(picker, date, "dd.MM.yyyy", new String[]{"MMMM", "d", "yyyy"});
    }

    /** Picks a time (hh.mm) on the date picker's hour and minute wheels; the error text, or null. */
    @Override
    public String readElementText(DumpNode picker, String time) {
        return pickDate(picker, time, "HH.mm", new String[]{"h", "mm", "a"});
    }

    /** Picks a date and time (dd.mm.yyyy hh.mm): the day wheel, then hour, minute and AM/PM; the error text, or null. */
    @Override
    public String readElementAttribute(DumpNode picker, String dateTime) {
        return pickDate(picker, dateTime, "dd.MM.yyyy HH.mm", new String[]{"EEE MMM d", "h", "mm", "a"});
    }

    /**
     * Parses text strictly with inputFormat, then formats the date with each wheel's US-locale
     * pattern and selects that text on the matching wheel. It stops at the last pattern or the
     * last child. Example: time "14.30" with patterns h, mm and a gives "2", "30" and "PM".
     * Returns null on success, or a mismatch message, or the first error's message.
     */
    private String pickDate(DumpNode picker, String text, String inputFormat, String[] wheelFormats) {
        java.util.Date date;
        try {
            java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(inputFormat);
            parser.setLenient(false);
            date = parser.parse(text);
        } catch (java.text.ParseException e) {
            return "The value " + text + " does not match " + inputFormat;
        }
        try {
            for (int wheel = 0; wheel < wheelFormats.length && wheel < getChildCount(picker); wheel++) {
                setPickerWheel(picker, wheel, new java.text.SimpleDateFormat(wheelFormats[wheel], java.util.Locale.US).format(date), true);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Override
    public boolean isLandscapeLocked() {
        return !instrumentedTypingDisabled;
    }

    @Override
    public void setPaused(boolean pause) {
        instrumentedTypingDisabled = !pause;
    }

    @Override
    public boolean supportsForceTouch() {
        return trackingEnabled;
    }

    /** The app in front: its bundle id (UI automation, else the device's own record) and version. */
    @Override
    public ActivityInfo getRecorder() {
        IosInjector agent = getAgentInfo();
        String bundleId = agent != null && agent.hasUiAutomation() ? agent.getUiAutomation().getCurrentBundleId()
                : IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).getFrontMostApp();
        // An unknown bundle id gives an empty package name but a null activity name.
        return new ActivityInfo().setPackageName(bundleId == null ? "" : bundleId).setActivityName(bundleId);
    }

    /** Launches the app (relaunched when asked, instrumented when asked) and tells what is then in front. */
    @Override
    public ActivityInfo startActivity(String bundleId, boolean relaunch, boolean instrumented, long timeout) {
        ArgumentMap arg = ArgumentMap.create();
        arg.put("relaunch", relaunch);
        arg.put("instrumented", instrumented);
        invoke(bundleId, arg);
        return getRecorder();
    }

    @Override
    public boolean usesWebKit() {
        return true;
    }

    /** The major iOS version ("9.3.1" is 9). */
    @Override
    public int getPortNumber() {
        return getVersion() == null ? 0 : (int) IosVersions.versionNumber(getVersion());
    }

    /** Looks for the text on the screen (the home screen's icons); with click it is tapped. */
    @Override
    public boolean checkFeature(String text, boolean click) {
        // The text is placed inside single quotes in an XPath over the default dump. The first
        // match is tapped at its centre with one 100 ms tap through performSwipe.
        DumpNode[] found = ElementFinder.getInstance().findArray("//*[@text='" + text + "']", getDump(), true, false);
        if (found == null || found.length == 0) {
            return false;
        }
        if (click) {
            Rectangle r = found[0].getScreenBounds();
            performSwipe(null, -1, r.x + r.width / 2, r.y + r.height / 2, 1, false, 100);
        }
        return true;
    }

    @Override
    public void pushFile(String path) {
        throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

    /** Touches on the device window are forwarded in device coordinates while touch tracking is on. */
    @Override
    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /** Whether dumps name the XCTest element types ("xcelement.type.include"); null keeps the setting. */
    @Override
    public void setTrustEnabled(Boolean includeElementType) {
        if (includeElementType != null) {
            ProductSettings.getInstance().setSetting("xcelement.type.include", includeElementType.toString());
        }
    }

    @Override
    public Object getControlObject() {
        return getIosBridge();
    }

    @Override
    public Frame2 getScreen(boolean raw) {
        // Same as getScreenCapture, including its reconnect.
        return getScreenCapture(raw);
    }
}
