package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AdbCommandRunner;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.StringFormatter;
import com.torlelin.device.chrome.ChromeController;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.instrumentation.android.InstrumentationListener;
import com.torlelin.device.instrumentation.android.InstrumentationObserver;
import com.torlelin.device.instrumentation.android.InstrumentationOptions;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.AndroidDeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCapturer;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenOrientation;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.imagestudio.model.ProjectManager;

import com.torlelin.image.agent.HardwareKey;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.ThreadWaits;
import java.awt.event.KeyEvent;
import org.apache.commons.lang3.tuple.Pair;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Base of the Android devices driven through adb: the shell, packages and activities, the device
 * log and the UIAutomator injector that AndroidNativeDevice and WatchDevice build on.
 */
public abstract class BaseDevice2 extends AbstractDevice implements DeviceController {
	protected AndroidDevice device;
	protected String packageName;
	protected String activityName;
	protected String launchOptions;
	protected String currentPackage = "";
	protected String chromePackage = "com.android.chrome";
	protected boolean chromeActive = false;
	protected boolean nativeCheckDisabled = true;
	protected ChromeController chromeClient;
	protected long launchStartTime;
	protected int nativePort = -1;
	protected InetSocketAddress instrumentationInfo;
	protected double instrumentationVersion;
	protected AndroidDeviceInjector injector;
	protected final ScreenOrientation screenOrientation = new ScreenOrientation();
	private StringFormatter adbRunner;
	private PortForwarder portForwarder;
	private boolean nonInstrumented = false;

	public BaseDevice2(AndroidDevice device) {
		// The model comes from the device's ro.product.model property and the id from its serial
		// number.
		super(new DeviceInfo(device.getProperty("ro.product.model"), device.getSerialNumber(), DeviceType.ANDROID));
		this.device = device;
		setControlObject(device);
	}

	public BaseDevice2(DeviceInfo deviceInfo) {
		// No adb device is set here: shell calls throw and getAutomationInjector returns null
		// until applyProperty supplies one.
		super(deviceInfo);
	}

	public BaseDevice2(CloudServerDeviceInfo info) {
		super(new DeviceInfo(info.getName(), info.getSerialNumber(), DeviceType.ANDROID));
		// Fills the remaining fields from the cloud record; the adb device stays null, as in the
		// DeviceInfo constructor.
		deviceInfo.updateFromCloudInfo(info);
	}

	/** The agent that serves a remote device, or null for a local one. */
	public static AgentConnection getAgentConnection(DeviceInfo info) {
		String agent = info.getRemoteAgent();
		// A null or empty agent name means a local device.
		return agent == null || agent.isEmpty() ? null : AgentRegistry.getInstance().findAgentIgnoreCase(agent);
	}

	/** major.minor of the agent's version, as a number: "10.40.2" gives 10.40; unknown gives 0. */
	public static double getAgentVersion(AgentConnection agent) {
		// The agent must not be null, and getAgentConnection returns null for a local device.
		String version = agent.getAgentVersion();
		if (version == null)
			return 0;
		String[] parts = version.split("\\.");
		try {
			// "10" gives 10.0; an empty or non-numeric part throws NumberFormatException and gives
			// 0.
			return Double.parseDouble(parts[0] + (parts.length > 1 ? "." + parts[1] : ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public AndroidDevice getDevice() {
		return device;
	}

	public void setDeviceCategory(DeviceCategory category) {
		getDeviceInfo().setCategory(category);
	}

	/** The injector, started on first use once the device is online. */
	public AndroidDeviceInjector getAutomationInjector() {
		// Callers get null while the device is offline or absent, so they must check the result.
		if (injector == null && device != null && device.isOnline())
			startInjector();
		return injector;
	}

	/** Starts UIAutomator on the device and the screen capture that reads its frames (or adb's). */
	protected synchronized void startInjector() {
		// Synchronized with this re-check, so two concurrent first uses start one injector.
		if (injector != null)
			return;
		AndroidDeviceInjector created = new AndroidDeviceInjector(getDeviceInfo(), device, supportsUiAutomator(), getAdbRunner());
		created.initUiAutomator(new StreamConfig(100, 0, 0, 1, 0), new HashMap<>(), screenOrientation, getConnectionInfo(),
				getPortForwarder(), false, device, getAdbRunner());
		// Set only after initUiAutomator returns, so a failure there leaves it null and the next
		// use tries again; set before the streamer is attached, so any call back into this device
		// during attachment finds it and does not start a second one.
		injector = created;
		created.attachImageStreamer(new ScreenCapturer(device, getPortForwarder(), "screen", true, this, false), false, null, null,
				getVersion());
	}

	@Override
	public void close() {
		super.close();
		// Cleared so that a later use starts a fresh injector.
		if (injector != null) {
			injector.close();
			injector = null;
		}
	}

	public ScreenOrientation getScreenInjector() {
		return screenOrientation;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(LicenseFeature.ANDROID, "Android");
	}

	@Override
	public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
		return com.torlelin.imagestudio.model.DeviceType.ANDROID;
	}

	/** Presses the key through adb; keys without an Android key code are not pressed. */
	@Override
	public boolean isSameDeviceInfo(HardwareKey key) {
		// "KEYCODE_HOME", for example, runs "input keyevent KEYCODE_HOME"; any other value runs
		// nothing and returns false.
		if (key.getDefaultValue() == null || !key.getDefaultValue().startsWith("KEYCODE_"))
			return false;
		runShellCommand("input keyevent " + key.getDefaultValue());
		return true;
	}

	/** Presses the hardware key of that name. */
	@Override
	public boolean hasElement(String name) {
		// Enum names are matched case-insensitively and the first match wins; a matched key with
		// no key code still gives false.
		for (HardwareKey key : HardwareKey.values())
			if (key.name().equalsIgnoreCase(name))
				return isSameDeviceInfo(key);
		return false;
	}

	@Override
	public boolean sendKey(KeyEvent event) {
		// Starts the injector if needed; false when the device is offline.
		return getAutomationInjector() != null && injector.onKeyEvent(event);
	}

	/**
	 * Sends text: a {key} token that names a hardware key (such as {home} or {esc}) presses it, other
	 * {key} tokens (such as {wake} or {enter}) go to UIAutomator's key sending, other text is typed
	 * through adb's input command.
	 */
	@Override
	public void performGesture(String text, String title, int windowId, boolean async, int delay, int keyDelay) {
		// A text equal to a key's command, in any case, presses that key and nothing else is
		// typed.
		for (HardwareKey key : HardwareKey.values())
			if (key.getKeyCommand() != null && key.getKeyCommand().equalsIgnoreCase(text)) {
				isSameDeviceInfo(key);
				return;
			}
		// The split falls before each "{" and after each "}": "ab{enter}cd" gives "ab", "{enter}"
		// and "cd". An unclosed "{b" is typed as text. Single quotes become '\'' for the shell and
		// spaces become %s, which adb's input text reads as a space. An empty text still runs one
		// input command with ''.
		for (String part : text.split("(?=\\{)|(?<=\\})"))
			if (part.startsWith("{") && part.endsWith("}"))
				getAutomationInjector().getUiAutomator().installAppAt(part, 0, true);
			else
				runShellCommand("input text '" + part.replace("'", "'\\''").replace(" ", "%s") + "'");
	}

	/** Clicks count times at (x, y), holding each touch for downTime ms. */
	@Override
	public void performSwipe(String title, int windowId, int x, int y, int count, boolean right, int downTime) {
		// Called only to start the injector; the field is used below. A count of 0 touches
		// nothing.
		getAutomationInjector();
		for (int i = 0; i < count; i++) {
			injector.onTouchDown(x, y, false);
			ThreadWaits.sleep(downTime);
			injector.onTouchUp(x, y, false);
		}
	}

	/** Touches (x1, y1), waits startDelay ms, moves to (x2, y2) in 10 steps over duration ms and lifts. */
	@Override
	public void drag(int startDelay, int x1, int y1, int x2, int y2, long duration) {
		getAutomationInjector().onTouchDown(x1, y1, false);
		ThreadWaits.sleep(startDelay);
		// Moves are computed before division so the tenth step lands on (x2, y2) exactly: from (0,
		// 0) to (100, 50) over 100 ms gives (10, 5), (20, 10) and so on, 10 ms apart. A duration
		// under 10 ms gives sleeps of 0.
		for (int i = 1; i <= 10; i++) {
			ThreadWaits.sleep(duration / 10);
			injector.onTouchMove(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, false);
		}
		injector.onTouchUp(x2, y2, false);
	}

	@Override
	public void performFlick(String title, int x1, int y1, int x2, int y2) {
		// A flick is a drag with no start delay, over 100 ms.
		drag(0, x1, y1, x2, y2, 100L);
	}

	@Override
	public boolean pinch(boolean zoomIn, int x, int y, int radius, boolean vertical) {
		throw new InternalException(null, "Pinch is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void clearAllSms() {
		throw new InternalException(null, "Clearing SMS is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public String getLastSms(long since) {
		throw new InternalException(null, "Reading the log is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public String[] getAllSms(long since) {
		throw new InternalException(null, "Screenshots are not kept on this device", InternalException.USER_INPUT_ERROR);
	}

	/** Android has no window ids. */
	@Override
	public void setPropertyInt(String title, int windowId) {
	}

	/**
	 * A new adb device object replaces the old one (after a reconnect); an injector made on another adb
	 * device (the device dropped or the adb server restarted) is closed, so that it starts again on the new one.
	 */
	@Override
	public boolean applyProperty(Object control, boolean async) {
		if (control instanceof AndroidDevice) {
			// Compares the underlying IDevice by identity, not equals. The forwarder and runner
			// are cleared too, because the getters below rebuild them lazily for the current
			// device.
			if (injector != null && device != null && device.getIDevice() != ((AndroidDevice) control).getIDevice()) {
				injector.close();
				injector = null;
				portForwarder = null;
				adbRunner = null;
			}
			device = (AndroidDevice) control;
		}
		// Set for any control object, not only an adb device.
		setControlObject(control);
		return true;
	}

	/**
	 * An online device's screen opens: its UI port shows the window, bound to the device, and the
	 * injector starts, whose screen capture feeds the window.
	 */
	@Override
	public boolean checkConnection() {
		if (!isOnline())
			return false;
		switchMode(UiPortRegistry.getInstance().getFactory(this));
		getDeviceState().initScreen();
		getAutomationInjector();
		setDeviceStatus(DeviceStatus.Open);
		return true;
	}

	@Override
	public boolean isReady() {
		// Never starts an injector; false until one exists and its instrumentation reports alive.
		return injector != null && injector.isInstrumentationAlive();
	}

	@Override
	public com.torlelin.device.screen.Frame2 getScreen(boolean bitmap) {
		return getAutomationInjector() == null ? null : injector.getScreenshot(bitmap);
	}

	/** The screen's UI tree as UIAutomator dumps it (its window hierarchy XML). */
	@Override
	public DumpNode getDump() {
		if (getAutomationInjector() == null)
			throw new InternalException(null, "The device is not online", InternalException.DEVICE_INTERACTION);
		String xml = injector.getUiAutomator().getState();
		try {
			org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			java.awt.Dimension size = getScreenSize();
			// With no known screen size the node carries no bounds rectangle.
			return new AndroidAutomatorDumpNode(null, AndroidAutomatorNode.fromXml(root), xml,
					size == null ? null : new java.awt.Rectangle(size));
		} catch (Exception e) {
			throw new InternalException(e, "Failed to read the UI dump", InternalException.DEVICE_INTERACTION);
		}
	}

	@Override
	public java.awt.Dimension getScreenSize() {
		return getAutomationInjector() == null ? null : injector.getPreferredSize();
	}

	@Override
	public Date getLastActivityTime() {
		// Does not start the injector; null until one exists.
		return injector == null ? null : injector.getLastActivity();
	}

	/** The Android release as major.minor, e.g. 7.1 for "7.1.2"; 0 when the device doesn't tell. */
	public double getVersion() {
		String release = device != null ? device.getProperty("ro.build.version.release") : null;
		if (release == null)
			return 0;
		String[] parts = release.trim().split("\\.");
		try {
			// "8" gives 8.0 and an empty release gives 0 through NumberFormatException; "4.1.2"
			// gives exactly 4.1, so the >= 4.1 test in supportsUiAutomator holds for it.
			return Double.parseDouble(parts[0] + (parts.length > 1 ? "." + parts[1] : ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** adb for this device: the local adb executable, or the agent for a remote device. */
	public StringFormatter getAdbRunner() {
		if (adbRunner == null) {
			// Two classes share the name AdbCommandRunner: the fully qualified one in this package
			// serves remote devices through the agent, and the imported android one runs the local
			// adb. The choice is made once and kept until applyProperty clears it.
			adbRunner = getDeviceInfo().isRemote()
					? new com.torlelin.device.AdbCommandRunner(getSerial(), getDeviceInfo().getRemoteAgent(), device)
					: new AdbCommandRunner(getSerial(), ProjectManager.getInstance().getCurrentProject().getAdbPath());
		}
		return adbRunner;
	}

	public PortForwarder getPortForwarder() {
		if (portForwarder == null) {
			// The unqualified AndroidPortForwarder is this package's class, for remote devices;
			// the qualified android one is for local devices. Cached like the runner.
			portForwarder = getDeviceInfo().isRemote()
					? new AndroidPortForwarder(device, getSerial(), getDeviceInfo().getRemoteAgent(), getDeviceInfo().isAgentSecured())
					: new com.torlelin.device.android.AndroidPortForwarder(device);
		}
		return portForwarder;
	}

	protected int getTimeout() {
		// A set pendingTimeout overrides the default of 30000 ms.
		return pendingTimeout != null ? pendingTimeout : 30000;
	}

	protected void println(String s) {
		_log.info(s);
	}

	public String runShellWithTimeout(String command, long timeout) {
		// Every shell helper below goes through here, so each one throws when no adb device is
		// attached.
		if (device == null)
			throw new InternalException(null, "Device " + getSerial() + " is not connected", InternalException.DEVICE_INTERACTION);
		return device.executeShell(command, timeout);
	}

	public String runShell(String command, long timeout) {
		return runShellWithTimeout(command, timeout);
	}

	public String runShellCommand(String command) {
		return runShellWithTimeout(command, 60000L);
	}

	/** The words are joined into one shell command line. */
	public String runAdbOrShell(String... words) {
		// Words are joined with single spaces and no quoting, so a word holding spaces splits into
		// several arguments on the device.
		return runShellWithTimeout(String.join(" ", words), 60000L);
	}

	public boolean isProcessRunning(String pkg) {
		for (String line : runShellCommand("ps").split("\n")) {
			String[] cols = line.trim().split("\\s+");
			// The last ps column is the process name, matched exactly: "com.a" does not match
			// "com.a:remote".
			if (cols.length > 0 && cols[cols.length - 1].equals(pkg))
				return true;
		}
		return false;
	}

	public boolean isAppRunning(String pkg) {
		return isProcessRunning(pkg);
	}

	/** With refresh false a package known to be installed is not asked for again. */
	public boolean isPackageInstalled(String pkg, boolean refresh) {
		List<String> packages = AndroidDeviceUtils.listInstalledPackages(getAdbRunner(), false);
		return packages.contains(pkg);
	}

	/** The focused activity, "package/activity", from the window manager. */
	public String getCurrentActivity() {
		for (String line : runShellCommand("dumpsys window windows").split("\n")) {
			// "mCurrentFocus=Window{a1 u0 com.p/com.p.Main}" gives "com.p/com.p.Main"; a line
			// without "Window{", such as a null focus, is skipped, and null comes back when no
			// line matches.
			int i = line.indexOf("mCurrentFocus=Window{");
			if (i >= 0) {
				String[] words = line.substring(i).replace("}", "").split("\\s+");
				return words[words.length - 1];
			}
		}
		return null;
	}

	/** "package/activity" or a bare package sets both names; the activity may be empty. */
	protected void setActivityName(String name) {
		if (name == null) {
			packageName = activityName = null;
			return;
		}
		// "com.a/.Main" gives package "com.a" and activity ".Main"; "com.a/" gives an empty
		// activity; "com.a" gives a null one.
		int slash = name.indexOf('/');
		packageName = slash >= 0 ? name.substring(0, slash) : name;
		activityName = slash >= 0 ? name.substring(slash + 1) : null;
		launchOptions = activityName;
	}

	protected void launchApplication(String pkg, String activity, boolean stop) {
		if (stop)
			applicationClose(pkg);
		// Taken after the optional stop, so only the start itself is timed.
		launchStartTime = System.currentTimeMillis();
		String target = activity != null && !activity.isEmpty() ? pkg + "/" + activity : pkg;
		// Without an activity, monkey sends one event to the package's launcher category.
		String out = runShellCommand(activity != null && !activity.isEmpty() ? "am start -n " + target
				: "monkey -p " + pkg + " -c android.intent.category.LAUNCHER 1");
		// Any output containing "Error" fails the launch, and currentPackage changes only on
		// success.
		if (out != null && out.contains("Error"))
			throw new InternalException(null, out.trim(), InternalException.OPERATION_FAILURE);
		currentPackage = pkg;
	}

	/** A browser name ("chrome:...") brings up Chrome; any other name is "package/activity". */
	protected void launchAppByName(String name, boolean stop, boolean instrumented) {
		// Any name starting with "chrome", in any case, launches Chrome and leaves packageName and
		// activityName as they were.
		if (name.toLowerCase().startsWith("chrome")) {
			launchApplication(chromePackage, "com.google.android.apps.chrome.Main", stop);
			chromeActive = true;
			return;
		}
		setActivityName(stripCloudPrefix(name));
		launchApplication(packageName, activityName, stop);
	}

	public boolean applicationClose(String pkg) {
		runShellCommand("am force-stop " + pkg);
		return true;
	}

	protected void installApk(boolean reinstall, String path, String skeletonPath) {
		String error = AndroidDeviceUtils.installApk(getAdbRunner(), path, reinstall, null);
		if (error != null)
			throw new InternalException(null, "Install failed: " + error, InternalException.OPERATION_FAILURE);
		// The skeleton is installed only after the main APK succeeded.
		if (skeletonPath != null)
			AndroidDeviceUtils.installApk(getAdbRunner(), skeletonPath, reinstall, null);
	}

	protected void installApps(boolean reinstall, String path, String skeletonPath) {
		installApk(reinstall, path, skeletonPath);
	}

	protected abstract boolean uninstall(String packageName, boolean restartADB, boolean removeData, boolean isCurrentPackage,
			boolean uninstallSkeleton);

	/** The uninstall that the agent and the device actions ask for (Controller.uninstall, UninstallApplicationAction). */
	@Override
	public boolean isEnabledFor(String packageName, boolean removeData) {
		return uninstall(packageName, false, removeData, false, false);
	}

	/** Installs the APK as it is and names its package, version and launchable activity. */
	public ActivityInfo installApp(String path, boolean instrumented, boolean signed, boolean reinstall, long timeout,
			InstrumentationOptions options) {
		com.torlelin.device.instrumentation.android.ApkInfo info = new com.torlelin.device.instrumentation.android.ApkInfo();
		try {
			info = InstrumentationUtils.parseApk(new java.io.File(path), true);
		} catch (Exception e) {
			_log.warn("Package of " + path + " not read: " + e.getMessage());
		}
		installApk(reinstall, path, null);
		return createAppLaunch(info.packageName, info.activityName).setVersion(info.versionName);
	}

	public ActivityInfo sendCommand(String path, boolean instrumented, boolean signed, boolean reinstall, long timeout,
			InstrumentationListener listener) {
		return installApp(path, instrumented, signed, reinstall, timeout, null);
	}

	protected ActivityInfo createAppLaunch(String packageName, String activityName) {
		return new ActivityInfo().setPackageName(packageName).setActivityName(activityName);
	}

	public boolean clearBrowserData(boolean cookies, boolean cache) {
		applicationClearData(chromePackage);
		return true;
	}

	/** Menu key: dismisses a swipe-free lock screen. */
	public void unlockDevice() {
		runShellCommand("input keyevent 82");
	}

	protected boolean isInstrumentable() {
		return true;
	}

	/** Whether an instrumented application is connected; none is here. */
	protected boolean ensureInstrumentation() {
		return instrumentationInfo != null;
	}

	protected void resetInstrumentation() {
		instrumentationInfo = null;
	}

	public void allowMockLocation() {
		runShellCommand("appops set com.data.locs android:mock_location allow");
	}

	public void setFeatureEnabled(LocationProvider provider, boolean enabled) {
		// The provider value is prefixed with + to allow it or - to remove it.
		runShellCommand("settings put secure location_providers_allowed " + (enabled ? "+" : "-") + provider.value());
	}

	public void startBatteryMonitor(String pkg) {
		runShellCommand("dumpsys batterystats --reset");
	}

	public void stopBatteryMonitor() {
		runShellCommand("dumpsys batterystats --charged");
	}

	/** Marks Chrome's first-run screens as done, so a launched Chrome opens the page at once. */
	public boolean skipChromeFirstRun() {
		// ">" replaces whatever the file held before.
		runShellCommand("echo 'chrome --disable-fre --no-default-browser-check --no-first-run' > /data/local/tmp/chrome-command-line");
		return true;
	}

	public boolean isChromeForeground() {
		return chromeActive;
	}

	public ChromeController getChromeController() {
		return chromeClient;
	}

	/**
	 * Opens the DevTools connection to Chrome's socket when there is none (or reconnect), through the
	 * agent for a remote device, and switches to the tab (null keeps the active one).
	 */
	public void prepareChromeTab(String tabId, boolean sd2, boolean reconnect) throws java.io.IOException {
		if (reconnect || chromeClient == null) {
			long timeout = getTimeout();
			if (getDeviceInfo().isRemote()) {
				chromeClient = new com.torlelin.device.chrome.RemoteChromeController(getSerial(), getDeviceInfo().getRemoteAgent(), sd2, timeout);
			} else {
				int port;
				// Port 0 lets the system pick a free local port; the socket closes when the try
				// ends, freeing the port for the controller's forwarding.
				try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
					port = free.getLocalPort();
				}
				chromeClient = new com.torlelin.device.chrome.LocalChromeController("127.0.0.1", port, new PortForwardSocketFactory("127.0.0.1", port),
						timeout, getPortForwarder(), "chrome_devtools_remote", sd2, getAdbRunner());
			}
		}
		// A failed switch throws, but the new client stays set.
		if (tabId != null && !chromeClient.switchToTab(tabId))
			throw new InternalException(null, "Failed to switch to tab.", InternalException.OPERATION_FAILURE);
	}

	public String getDescription() {
		return getDeviceInfo().getName() + " (" + getSerial() + ")";
	}

	/** The foreground activity and application. */
	public Map<String, String> getProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put("activity", getCurrentActivity());
		properties.put("application", currentPackage);
		return properties;
	}

	/** The display rotation (0..3) the input system reports. */
	public int getPortNumber() {
		Matcher m = Pattern.compile("SurfaceOrientation: (\\d)").matcher(runShellCommand("dumpsys input"));
		// Only a single digit is read; no match gives 0.
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Non-instrumented dumps (android.native.nonInstrumented). */
	public void setNonInstrumented(boolean nonInstrumented) {
		this.nonInstrumented = nonInstrumented;
	}

	public boolean isNonInstrumented() {
		return nonInstrumented;
	}

	/** UIAutomator needs Android 4.1. */
	public boolean supportsUiAutomator() {
		return getVersion() >= 4.1;
	}

	public ActivityInfo sendCommand(String path, boolean instrumented, boolean signed, boolean reinstall, long timeout,
			InstrumentationObserver observer) {
		return sendCommand(path, instrumented, signed, reinstall, timeout,
				observer instanceof InstrumentationListener ? (InstrumentationListener) observer : null);
	}

	public boolean hasMinicapClient() {
		return injector != null && injector.getMinicapClient() != null;
	}

	public boolean hasUiAutomator() {
		return injector != null && injector.getUiAutomator() != null;
	}

	/** Sending and swiping text in a dump element are the UIAutomator's operations (Controller.elementSendText, swipe text). */
	@Override
	public com.torlelin.image.OperationResult runOperation(DumpNode node, com.torlelin.image.ImageOperationType type, String... args) {
		if (type == com.torlelin.image.ImageOperationType.SEND_TEXT)
			return injector.getUiAutomator().dumpElements(node, args);
		if (type == com.torlelin.image.ImageOperationType.SWIPE_TEXT)
			return injector.getUiAutomator().dumpScreen(node, args);
		return super.runOperation(node, type, args);
	}

	public boolean hasAdbDevice() {
		return device != null;
	}

	/** A physical size wider than high. */
	public boolean isSwapped() {
		Matcher m = Pattern.compile("Physical size: (\\d+)x(\\d+)").matcher(runShellCommand("wm size"));
		// Only the "Physical size" line counts: "1080x1920" gives false, and no match gives false.
		return m.find() && Integer.parseInt(m.group(1)) > Integer.parseInt(m.group(2));
	}

	@Override
	protected boolean startDevice(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls every 500 ms; a timeout of 0 or less returns false without checking even an online
		// device.
		while (System.currentTimeMillis() < end) {
			if (device != null && device.isOnline())
				return true;
			com.torlelin.utils.ThreadWaits.sleep(500L);
		}
		return false;
	}

	@Override
	public String getAgentVersion() {
		return "ANDROID";
	}

	@Override
	public boolean isStreaming() {
		// Open and Ready both count as streaming.
		return getStatus() == DeviceStatus.Open || getStatus() == DeviceStatus.Ready;
	}

	@Override
	public void resetState() {
		resetInstrumentation();
		chromeActive = false;
	}

	@Override
	public void reconnectBrowser() {
		chromeClient = null;
	}

	/** Device's orientation question ("orientation" is Landscape when true): rotation 1 or 3. */
	@Override
	public boolean isLandscape() {
		return getPortNumber() % 2 == 1;
	}

	@Override
	public boolean isInteractive() {
		return device != null && device.isOnline();
	}

	@Override
	public String getDeviceScheme() {
		return "adb:";
	}

	@Override
	public AndroidDeviceInjector getAgent() {
		return injector;
	}
}
