/*
 * Base class for the concrete device types: it holds shared state and default behaviour for status
 * tracking, reboot, window handling, web element lookup through a WebDriver, resource monitoring,
 * cloud app installs and audio lines, while subclasses supply startup, agent, scheme, orientation
 * and state reset through abstract methods. Many interface methods here throw an InternalException
 * that reports the option as unsupported, or return a fixed value, so a subclass overrides only
 * what its device can do. Status changes pass through setDeviceStatus under statusLock and are
 * forwarded to DeviceManager. Remote devices route reservations, app installs and audio through
 * the current user's cloud server, and local ones through AudioChannelManager and AudioRegistry.
 * Web commands need findElement to set currentElement before getState or flushLogs can use it.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.audio.AudioPlayer;
import com.torlelin.audio.AudioRecorder;
import com.torlelin.audio.AudioRegistry;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.instrumentation.android.InstallOptions;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.CloudServerMonitor;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.ElementQuery;
import com.torlelin.image.locator.LocatorConverter;
import com.torlelin.image.locator.PropertyLocatorConverter;
import com.torlelin.image.monitor.Monitor;
import com.torlelin.image.monitor.MonitorManager;
import com.torlelin.image.monitor.MonitorSample;
import com.torlelin.image.roll.RollRole;
import com.torlelin.image.roll.SyncState;
import com.torlelin.imagestudio.DeviceResourceRegistry;
import com.torlelin.imagestudio.DialogCloser;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.audio.channel.AudioChannelManager;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.utils.FileDownloader;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.ThreadWaits;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.UnreachableBrowserException;

public abstract class AbstractDevice implements Device, DeviceDriver {

	/**
	 * Shared by every device instance; it is public, so other classes may log through it too.
	 */
	public static Logger _log = Log4jConfigurator.getLogger(AbstractDevice.class);
	/**
	 * Pixel amount added to the scaled y coordinate in getState(false), which moves every reported
	 * web region 36 pixels down.
	 */
	private static int yOffset = 36;

	/**
	 * Leader/follower role; getDisplayName, isLeader and isFollower read it, and only a follower
	 * shows its syncState in the display name.
	 */
	public RollRole rollMode = RollRole.NO_ROLL;
	/**
	 * Set false before startDevice and true after a successful start in reboot; isRunning returns
	 * it.
	 */
	protected boolean running = false;

	/**
	 * True only while reboot(long) runs, because the finally block clears it even when the restart
	 * throws; isSuspended reports it.
	 */
	protected AtomicBoolean rebooting = new AtomicBoolean(false);

	protected boolean locked = false;
	protected boolean hidden = false;
	/**
	 * Only appended to the display name when the device is a follower.
	 */
	public SyncState syncState = SyncState.UNKNOWN;
	protected Orientation rotationMode = Orientation.AUTO_ROTATE;
	/**
	 * Unused in this class; subclasses may read or set it.
	 */
	protected Integer pendingTimeout;
	protected Object controlObject;

	protected boolean recording = false;

	/**
	 * Element that getState(true) measures; nothing in this class assigns it, so a subclass must
	 * set it before that call on a non-Chrome device.
	 */
	protected WebElement boundsElement = null;
	protected boolean initialized = false;
	/**
	 * Maps each supported permission to the object that implements it; every access synchronizes
	 * on the map itself, and supportsFeature treats presence of a key as support.
	 */
	protected final Map<DevicePermission, DeviceMarker> featureMap = new HashMap();

	protected DeviceInfo deviceInfo = null;
	protected WebElementMapper webHelper = null;
	protected MonitorManager logMonitor = new MonitorManager();
	protected boolean enabled = true;
	protected boolean busy = false;
	protected String password;

	protected String address = "";

	protected WebDriver webDriver = null;
	protected WebElement currentElement = null;
	protected boolean ignoreErrors = false;
	protected InetSocketAddress agentAddress = null;
	/**
	 * lastMethod, lastValue and lastIndex record the latest findElement request; flushLogs reuses
	 * lastMethod and lastValue to highlight a link when the element has no id.
	 */
	String lastMethod = null;
	String lastValue = null;
	int lastIndex = 0;

	/**
	 * Default of 255 that getMaxStringSize returns until setMaxStringSize changes it.
	 */
	int maxStringSize = 255;
	/**
	 * The status lives in an AtomicReference so getStatus can read it without taking statusLock;
	 * writes still happen under the lock in setDeviceStatus.
	 */
	private AtomicReference<DeviceStatus> status = new AtomicReference(DeviceStatus.Unknown);
	private Lock statusLock = new ReentrantLock();
	/**
	 * Created lazily by reconnect and stopped by prepare; getSession exposes it.
	 */
	private DumpThread screenRecorder = null;
	/**
	 * Despite the name, setBattery stores into this field and getBatteryLevel returns it,
	 * defaulting to 500.
	 */
	private int frameDelay = 500;
	/**
	 * -1 means the setting has not been read yet; getIndex() then loads it from
	 * DeviceSetting.WEBVIEW_TIMEOUT once and caches it.
	 */
	private int webviewTimeout = -1;
	/**
	 * quality and imageRate use -1 as "no override", so getEffectiveQuality and getOrientation
	 * fall back to the device settings; resetCoordinates puts both back to -1.
	 */
	private int quality = -1;
	protected int imageRate = -1;
	private String notes = null;
	protected boolean nativeMode = false;
	private DeviceOpenProgress openProgress;
	/**
	 * Multiplied by 1000 for the upload in startAudioPlay, giving a 180000 ms limit.
	 */
	private static long uploadTimeoutSeconds = 180L;
	/**
	 * Path given to startAudioRecording, kept so stopAudioRecording can download into it and
	 * return it.
	 */
	private String audioFile = null;
	/**
	 * Listeners that close a device's dialogs; close notifies each with the device serial number.
	 */
	private ArrayList<DialogCloser> deviceListeners = new ArrayList();
	public boolean trackingEnabled = false;
	/**
	 * Starts as a UilessPort; switchMode replaces it with a port from a factory, and
	 * getScreenState reads the window frame from it.
	 */
	private UiPort deviceState = new UilessPort();
	protected LogBuffer screenshotSource = null;
	/**
	 * Non-null means a touch is down; the point is copied in and out so callers cannot change the
	 * stored value.
	 */
	private java.awt.Point lastTouchPoint = null;

	public DumpThread getScreenRecorder() {
		return screenRecorder;
	}

	@Override
	public boolean isRegionVisible(Rectangle checkRegion, ElementQuery query, boolean isColor) {
		return true;
	}

	public void setStatusText(String text) {
	}

	/**
	 * Restarts the device and returns false if startDevice fails, leaving running false. A timeout
	 * of zero or less becomes Integer.MAX_VALUE milliseconds, about 24.8 days. The window is
	 * reopened only if it was visible before close, and a fixed 5-second pause comes first. The
	 * final status is Open when a visible window exists, otherwise Ready. An exception is logged
	 * and rethrown, and the rebooting flag is always cleared afterwards.
	 */
	@Override
	public final boolean reboot(long timeoutMs) {
		if(timeoutMs <= 0) {
			timeoutMs = Integer.MAX_VALUE;
		}
		try {
			rebooting.set(true);
			boolean originallyVisible = isWindowVisible();
			close();
			running = false;
			if(!startDevice(timeoutMs)) {
				return false;
			}
			running = true;
			ThreadWaits.sleep(5000L);
			if(originallyVisible) {
				openDevice();
			}
			setDeviceStatus(getScreenState() != null && getScreenState().isVisible() ? DeviceStatus.Open : DeviceStatus.Ready);
		} catch(Exception e) {
			_log.error("Failed to reboot device: " + this, e);
			throw e;
		} finally {
			rebooting.set(false);
		}
		return true;
	}

	@Override
	public boolean isSuspended() {
		return rebooting.get();
	}

	/**
	 * Subclass hook used by reboot; it must return true only once the device is usable, because
	 * reboot then marks it running.
	 */
	protected abstract boolean startDevice(long timeoutMs);

	/**
	 * Registers a Recorder dialog for this device and takes the native audio mode from
	 * AudioChannelManager for its serial number. A null DeviceInfo leaves nativeMode false, but
	 * later calls such as toString still read deviceInfo directly.
	 */
	public AbstractDevice(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		String id = deviceInfo != null ? deviceInfo.getName() : null;
		String name = id != null ? id + "-mt-" : "dv-mtpl-q";
		this.registerVideoCore();
		this.nativeMode = deviceInfo != null ? AudioChannelManager.INSTANCE.isNativeModeEnabled(deviceInfo.getSerialNumber()) : false;
		this.webHelper = new WebElementMapper(this);
	}

	/**
	 * Builds a device whose DeviceInfo holds two nulls, so name and serial based lookups see null.
	 */
	public AbstractDevice() {
		this(new DeviceInfo(null, null));
	}

	/**
	 * The Recorder is stored under this device as DialogType.VideoCore; stopMonitor looks it up
	 * again by serial number to abort it.
	 */
	public void registerVideoCore() {
		Recorder videoCore = new Recorder(this);
		DialogRegistry.getInstance().register(this, DialogType.VideoCore, videoCore);
	}

	@Override
	public JComponent getScreenComponent() {
		return this.getScreenState() != null ? this.getScreenState().getComponent() : null;
	}

	@Override
	public com.torlelin.device.screen.Frame2 getDeviceScreen() {
		int quality = this.getQuality();
		this.setQuality(100);
		com.torlelin.device.screen.Frame2 screen = this.getScreen(true);
		this.setQuality(quality);
		return screen;
	}

	@Override
	public JavaScriptUtils captureScreen(Object iWebView, DumpNode screenDump, int index) {
		return new WebViewJsContext(this, screenDump, index, iWebView);
	}

	/**
	 * Returns the text after ";__webview=", or null when the marker is absent. Only one trailing
	 * semicolon is dropped after trimming: "abc;__webview=12;" gives "12".
	 */
	protected static String extractWebviewId(String Id) {
		if(Id == null) {
			return null;
		} else if(!Id.contains(";__webview=")) {
			return null;
		} else {
			Id = Id.trim();
			if(Id.endsWith(";")) {
				Id = Id.substring(0, Id.length() - 1);
			}
			Id = Id.substring(Id.indexOf(";__webview=") + ";__webview=".length());
			return Id;
		}
	}

	/**
	 * Only in automation mode does it take a dump through getRange(0, 0); any failure is logged
	 * and swallowed so the caller goes on.
	 */
	protected void dumpOnRequest() {
		try {
			if(StudioConfig.automationMode) {
				this.getRange(0L, 0L);
			}
		} catch(Exception e) {
			_log.error("Request dump thrown exception", e);
		}
	}

	/**
	 * Passes the trust setting to FileUtils.resolveFile.
	 */
	public static String readFileIgnoringTrust(String filepath) {
		return FileUtils.resolveFile(filepath, isTrustIgnored());
	}

	/**
	 * True only when the "trust.ignore" configuration value is exactly "true" in lower case; any
	 * other value or a missing key gives false.
	 */
	public static boolean isTrustIgnored() {
		return "true".equals(AppConfiguration.getInstance().getValue("trust.ignore"));
	}

	/**
	 * The device name, plus " - Leader" or " - Follower", plus the sync state for followers, for
	 * example a follower in SYNCED state gives "<name> - Follower: SYNCED".
	 */
	public String getDisplayName() {
		String metaDisplay = "";
		if(this.isFollower()) {
			switch(this.syncState) {
				case OUT_OF_SYNC:
					metaDisplay = ": OUT OF SYNC";
					break;
				case RUNNING:
					metaDisplay = ": RUNNING";
					break;
				case SYNCED:
					metaDisplay = ": SYNCED";
					break;
				case UNKNOWN:
					metaDisplay = ": UNKNOWN";
			}
		}
		return this.deviceInfo.toString() + (this.isLeader() ? " - Leader" : (this.isFollower() ? " - Follower" : "")) + metaDisplay;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	@Override
	public String[] getPickerValues(DumpNode dumpNode, int timeout) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void performTouchSequence(int originX, int originY, int direction, int distance, int speed, int duration, int delay) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * The whole screen; see getElementBoundsAt, which ignores its arguments in this class.
	 */
	@Override
	public Rectangle getScreenBounds() {
		return this.getElementBoundsAt((String) null, -1);
	}

	@Override
	public Rectangle getElementBounds(String element) {
		return this.getElementBoundsAt(element, -1);
	}

	@Override
	public String getCurrentBrowserTabId() {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public List<String> getBrowserTabs() {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public boolean hasFeature(String browser) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * The prefix is chosen by device type (adb:, ios:, ios_app:, bb:, wp:) and any other type gets
	 * none; an Android device named "Pixel" yields "adb:Pixel".
	 */
	@Override
	public String getFullName() {
		String full = "";
		if(this.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
			full = full + "adb:";
		} else if(this.getDeviceInfo().getDeviceType() == DeviceType.IOS) {
			full = full + "ios:";
		} else if(this.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
			full = full + "ios_app:";
		} else if(this.getDeviceInfo().getDeviceType() == DeviceType.BB) {
			full = full + "bb:";
		} else if(this.getDeviceInfo().getDeviceType() == DeviceType.WP8) {
			full = full + "wp:";
		}

		full = full + this.getDeviceInfo().getName();
		return full;
	}

	public String getDeviceName() {
		return this.getDeviceInfo().getName();
	}

	/**
	 * A device with no host whose agent version is "Android", or one whose host is "usb" in any
	 * case, counts as rotated; getRotation turns this into 90 or 0.
	 */
	@Override
	public boolean isRotated() {
		String host = this.getHost();
		if(host == null && this.getAgentVersion().equalsIgnoreCase("Android")) {
			return true;
		} else if(host != null && host.equalsIgnoreCase("usb")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public DeviceStatus getStatus() {
		return this.status.get();
	}

	/**
	 * A null status is ignored. The lock is taken through getLock and released in the finally
	 * block. An unchanged status is still forwarded to DeviceManager in manual mode; otherwise
	 * only a real change is stored, logged and forwarded. Moving a remote device to Open also
	 * resets its reservation warning on the cloud monitor.
	 */
	@Override
	public void setDeviceStatus(DeviceStatus newStatus) {
		if(newStatus != null) {
			try {
				this.getLock();
				boolean hasChanged = !newStatus.equals(this.status.get());
				if(!hasChanged) {
					;
				} else {
					if(DeviceStatus.Open == newStatus && this.getDeviceInfo().isRemote()) {
						CloudServerMonitor.MONITOR.resetReservationWarning(this.getDeviceInfo().getSerialNumber());
					}
					_log.debug("Device " + this.deviceInfo.toString() + " status changed from " + this.status.get() + " to " + newStatus);
					this.status.set(newStatus);
				}

				if(StudioConfig.isManualMode() || hasChanged) {
					DeviceManager.getInstance().setDeviceStatus(this, newStatus);
				}
			} finally {
				this.statusLock.unlock();
			}

		}
	}

	/**
	 * Acquires statusLock before returning it, so every caller owns the lock and must unlock it,
	 * as setDeviceStatus does in its finally block.
	 */
	@Override
	public Lock getLock() {
		this.statusLock.lock();
		return this.statusLock;
	}

	@Override
	public abstract String getAgentVersion();

	@Override
	public abstract boolean isStreaming();

	@Override
	public abstract void resetState();

	@Override
	public void setTimeout(long milliseconds) {
		throw new InternalException((Exception) null, "This property is not supported for this device.", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public long getUptime() {
		return 0L;
	}

	public boolean isRecording() {
		return this.recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	@Override
	public void tap(int x, int y) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void moveTo(int x, int y) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	public void touchUp(int x, int y) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void touchUp() {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * Stores a copy of the point, or clears it on null, which makes isTouchActive false.
	 */
	public synchronized void setLastTouchDown(java.awt.Point point) {
		if(point != null) {
			this.lastTouchPoint = new java.awt.Point(point);
		} else {
			this.lastTouchPoint = (java.awt.Point) null;
		}

		_log.debug("Set last touchDown at point: " + point);
	}

	/**
	 * Returns a fresh copy, or null when no touch is down.
	 */
	public synchronized java.awt.Point getLastTouchDown() {
		return this.isTouchActive() ? new java.awt.Point(this.lastTouchPoint) : null;
	}

	@Override
	public synchronized boolean isTouchActive() {
		return this.lastTouchPoint != null;
	}

	public String getHost() {
		return this.deviceInfo.getHost();
	}

	public UiPort getDeviceState() {
		return this.deviceState;
	}

	/**
	 * Reuses the current port when it is already of the factory's port class; otherwise a new port
	 * is created for this device, and the old one is dropped without further calls. Returns
	 * whether the port started opening.
	 */
	protected boolean switchMode(UiPortFactory factory) {
		_log.debug("Open device");
		if(!factory.getPortClass().isInstance(this.getDeviceState())) {
			this.deviceState = factory.createPort(this);
		}

		return this.deviceState.startOpening();
	}

	@Override
	public boolean isWindowVisible() {
		return this.getScreenState() != null && this.getScreenState().isVisible();
	}

	/**
	 * Dialog listeners are notified first, outside the try, so an exception from a listener leaves
	 * the window and monitors as they are. The cleanup steps run inside one try, so a failure in
	 * one skips the remaining steps and is only logged as a warning.
	 */
	@Override
	public void close() {
		for(DialogCloser listener : this.deviceListeners) {
			listener.closeDialogs(this.getDeviceInfo().getDeviceSerialNumber());
		}

		try {
			this.disposeWindow();
			this.stopMonitor();
			DeviceResourceRegistry.getInstance().clearDevice(this.getDeviceInfo().getSerialNumber());
			this.resetCoordinates(-1);
		} catch(Throwable e) {
			_log.warn("Got exception during close()", e);
		}

	}

	/**
	 * Goes through closeDevice, which in this class just calls close.
	 */
	@Override
	public void shutdownDevice() {
		this.closeDevice();
	}

	// Drops the image rate and quality overrides so the defaults apply again.
	private void resetCoordinates(int depth) {
		this.imageRate = -1;
		this.quality = -1;
	}

	@Override
	public boolean hideWindow() {
		if(this.getScreenState() != null) {
			this.getScreenState().setVisible(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Disposes the window if there is one, then always detaches the frame from the port so
	 * getScreenState returns null afterwards.
	 */
	public void disposeWindow() {
		if(this.getScreenState() != null) {
			this.getScreenState().dispose();
		}

		this.getDeviceState().setUiFrame((ControlWindow) null);
	}

	/**
	 * Stops monitoring, which also aborts the video Recorder, then marks the device Offline
	 * through the normal status path.
	 */
	@Override
	public void disconnect() {
		this.stopMonitor();
		this.setDeviceStatus(DeviceStatus.Offline);
	}

	@Override
	public String toString() {
		return this.deviceInfo.toString();
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public ControlWindow getScreenState() {
		return this.deviceState.getUiFrame();
	}

	/**
	 * Registers the device with the Reporter; a failure is handed to ErrorLogger instead of being
	 * thrown, so opening continues.
	 */
	@Override
	public void openDevice() {
		try {
			Reporter.getInstance().register(this);
		} catch(Exception e) {
			ErrorLogger.getInstance().logError(e);
		}

	}

	// Polls the page ready state with a growing pause until it is complete or the time is up.
	public boolean waitForCompletion(String locator, long timeoutMillis, boolean isLast) {
		// The deadline is in epoch milliseconds.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		// The first pause is 1200 ms because sleep grows by 200 before each wait: 1200, 1400,
		// 1600, 1800, then 2000 ms from then on.
		long sleep = 1000L;
		String result = null;

		do {
			long remaining = deadline - System.currentTimeMillis();

			// A dropped web socket leaves result at the value from the previous round, so a lost
			// connection does not erase an earlier reading.
			try {
				result = this.fetchResult(locator, remaining);
			} catch(WebsocketNotConnectedException e) {
				;
			}

			if(result != null && result.equalsIgnoreCase(PageLoadState.COMPLETE.toString())) {
				return true;
			}

			sleep = sleep < 2000L ? sleep + 200L : sleep;
			// Stops looping when the next pause would end past the deadline, so the method returns
			// before the timeout instead of sleeping beyond it.
			if(sleep + System.currentTimeMillis() > deadline) {
				break;
			}

			ThreadWaits.sleep(sleep);
		} while(System.currentTimeMillis() < deadline);

		// Unless isLast is set, a page that reached "interactive" also counts as loaded once time
		// runs out; waitForApp passes true and so needs "complete".
		if(!isLast && result != null && (result.equalsIgnoreCase(PageLoadState.INTERACTIVE.toString()) || result.equalsIgnoreCase(PageLoadState.COMPLETE.toString()))) {
			return true;
		}

		return false;
	}

	@Override
	public boolean waitForApp(String locator, long timeout) {
		return this.waitForCompletion(locator, timeout, true);
	}

	/**
	 * Runs the ready-state script through readFile and reads the "result" field of the JSON reply;
	 * text that is not JSON or lacks the field gives null.
	 */
	private String fetchResult(String locator, long timeout) {
		String json = this.readFile(locator, 0, HybridWebElement.getReadyState(), timeout);
		String result = null;

		try {
			JSONObject e = new JSONObject(json);
			result = e.getString("result");
		} catch(Exception ignored) {
			;
		}

		return result;
	}

	@Override
	public void configure(String locator, String domain, String browser, String browserUrl, String mobileSiteUrl, String webCtrl, String language, String country, boolean buildIn, long notifyMode) {
		throw new InternalException((Exception) null, "startActivity is supported only for Android devices", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public Object getControlObject() {
		return this.controlObject;
	}

	public void setControlObject(Object controlObject) {
		this.controlObject = controlObject;
	}

	/**
	 * Device settings are looked up through DeviceUtils by DeviceInfo and property name.
	 */
	@Override
	public String getDeviceProperty(String propertyName) {
		return DeviceUtils.getSetting(this.deviceInfo, propertyName);
	}

	/**
	 * describeModel, transform and getBooleanProperty look up the setting by the property's
	 * toString name and let the property convert the text into its type.
	 */
	@Override
	public String describeModel(ProjectProperty prop) {
		return prop.getStringValue(this.getDeviceProperty(prop.toString()));
	}

	@Override
	public int transform(ProjectProperty prop) {
		return prop.getIntValue(this.getDeviceProperty(prop.toString()));
	}

	public boolean getBooleanProperty(ProjectProperty prop) {
		return prop.getBooleanValue(this.getDeviceProperty(prop.toString()));
	}

	/**
	 * Reads the ASSERT_ELEMENT_IDLE flag of the current project; isBusy returns this same value.
	 */
	@Override
	public boolean isSupported() {
		return ProjectManager.getInstance().getCurrentProject().isFlagSet(ProjectProperty.ASSERT_ELEMENT_IDLE);
	}

	@Override
	public void setMuted(boolean mute) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public boolean isBusy() {
		return this.isSupported();
	}

	/**
	 * The override key is "<serial>.<key>"; a null value is still passed to setOverride but is not
	 * logged.
	 */
	@Override
	public void setPropertyValue(String key, String value) {
		if(value != null) {
			_log.debug(this.deviceInfo.getSerialNumber() + "." + key + "=" + value);
		}

		AppConfiguration.getInstance().setOverride(this.deviceInfo.getSerialNumber() + "." + key, value);
	}

	/**
	 * The method name picks the Selenium By strategy, case-insensitively; any other name throws at
	 * once. An index of 0 uses findElement, a larger index picks that entry from findElements.
	 * Each failure waits 500 ms and retries until more than timeout ms have passed since the
	 * start; then onlyHidden decides between throwing and returning null. With a timeout of 0, as
	 * findElementBy passes, there is one attempt, a 500 ms wait, and null.
	 */
	@Override
	public WebElement findElement(String method, String locator, int index, long timeout, boolean onlyHidden) {
		this.checkBrowserState(false);
		this.lastMethod = method;
		this.lastValue = locator;
		this.lastIndex = index;
		_log.debug("Set lastMethod: " + this.lastMethod + ", lastValue: " + this.lastValue);
		By by = null;
		if("name".equalsIgnoreCase(method)) {
			by = By.name(locator);
		} else if("id".equalsIgnoreCase(method)) {
			by = By.id(locator);
		} else if("xpath".equalsIgnoreCase(method)) {
			by = By.xpath(locator);
		} else if("class".equalsIgnoreCase(method)) {
			by = By.className(locator);
		} else if("css".equalsIgnoreCase(method)) {
			by = By.cssSelector(locator);
		} else if("link".equalsIgnoreCase(method)) {
			by = By.linkText(locator);
		} else if("link_part".equalsIgnoreCase(method)) {
			by = By.partialLinkText(locator);
		} else {
			if(!"tag".equalsIgnoreCase(method)) {
				throw new RuntimeException("Unknown by method, could be: name, id, xpath, class, css, link, link_part or tag");
			}

			by = By.tagName(locator);
		}

		// Despite the name, this holds the start time that the elapsed time is measured from.
		long timeoutMillis = System.currentTimeMillis();

		while(true) {
			try {
				if(this.lastIndex == 0) {
					this.currentElement = this.webDriver.findElement(by);
				} else {
					List e = this.webDriver.findElements(by);
					// When the list is too short, an exception is thrown, which leads to a retry.
					if(e != null && e.size() > this.lastIndex) {
						this.currentElement = (WebElement) e.get(this.lastIndex);
					} else {
						throw new RuntimeException("Element index " + this.lastIndex + " not found");
					}
				}
			} catch(Exception e) {
				// An unreachable browser is reconnected before the retry, so the next attempt uses
				// the new session.
				if(e instanceof UnreachableBrowserException) {
					this.reconnectBrowser();
				}

				try {
					Thread.sleep(500L);
				} catch(InterruptedException interrupted) {
					;
				}

				if(System.currentTimeMillis() - timeoutMillis > timeout) {
					if(onlyHidden) {
						throw new RuntimeException("Failed to find element, " + this.lastMethod + ": " + this.lastValue);
					}

					return null;
				}
				continue;
			}

			return this.currentElement;
		}
	}

	public abstract void reconnectBrowser();

	/**
	 * With isWatch false, scales the last found element from page size to screen size: a 540-pixel
	 * page on a 1080-pixel screen gives a factor of 2, so x 100 becomes 200, and y also gets
	 * yOffset. Returns null when no html element is found. With isWatch true, Chrome gives null,
	 * and other devices report boundsElement's own bounds with its centre, unscaled.
	 */
	@Override
	public ImageRegion getState(boolean isWatch) {
		if(!isWatch) {
			this.checkBrowserState(true);
			WebElement html = this.webDriver.findElement(By.xpath("//html"));
			if(html == null) {
				return null;
			} else {
				Dimension pageSize = new Dimension(html.getSize().width, html.getSize().height);
				Rectangle bounds = this.getScreenBounds();
				double widthFactor = bounds.getWidth() / (double) pageSize.width;
				double heightFactor = bounds.getHeight() / (double) pageSize.height;
				return ImageRegion.newBuilder().withPositionXY((int) ((double) this.currentElement.getLocation().x * widthFactor), (int) ((double) this.currentElement.getLocation().y * heightFactor) + yOffset).withWidth((int) ((double) this.currentElement.getSize().width * widthFactor)).withHeight((int) ((double) this.currentElement.getSize().height * heightFactor)).build();
			}
		} else {
			if(this.isChrome()) {
				return null;
			} else {
				org.openqa.selenium.Point location = this.boundsElement.getLocation();
				org.openqa.selenium.Dimension size = this.boundsElement.getSize();
				return ImageRegion.newBuilder().withPositionXY(location.x, location.y).withWidth(size.width).withHeight(size.height).withCenter(new Point(location.x + size.width / 2, location.y + size.height / 2)).withElement(this.boundsElement).build();
			}
		}
	}

	/**
	 * Highlights the last found element when it has a non-empty id. Without an id, and only after
	 * a link or link_part search, a script colours the first anchor whose inner HTML contains the
	 * search text, ignoring case. Any other search method highlights nothing.
	 */
	@Override
	public void flushLogs() {
		this.checkBrowserState(true);
		String id = this.currentElement.getAttribute("id");
		if(id != null && !id.isEmpty()) {
			JavascriptExecutor js = (JavascriptExecutor) this.webDriver;
			js.executeScript("arguments[0].style.backgroundColor = \"#FDFF47\";", new Object[] { this.currentElement });
		} else if(!"link".equalsIgnoreCase(this.lastMethod) && !"link_part".equalsIgnoreCase(this.lastMethod)) {
			;
		} else {
			JavascriptExecutor js = (JavascriptExecutor) this.webDriver;
			js.executeScript("var linkArray = document.getElementsByTagName(\'a\'); for(var i=0; i<linkArray.length; i++){ var linkTarget = linkArray[i].innerHTML; if(linkTarget.toLowerCase().indexOf(\"" + this.lastValue.toLowerCase() + "\") >= 0){ " + "linkArray[i].style.backgroundColor = \"#FDFF47\"; return; } }", new Object[0]);
		}

	}

	/**
	 * Guards web commands: WebLaunch must have set webDriver, and commands that act on an element
	 * also need a prior WebFind.
	 */
	private void checkBrowserState(boolean isElementNeeded) {
		if(this.webDriver == null) {
			throw new RuntimeException("The web browser wasn\'t initialized, please use WebLaunch.");
		} else if(isElementNeeded && this.currentElement == null) {
			throw new RuntimeException("Befor you can operate on an object you should use WebFind.");
		}
	}

	@Override
	public void invoke(String name, ArgumentMap argumentMap) {
	}

	@Override
	public WebElement findElementInArea(String method, String locator, int index, long timeout, Rectangle area, boolean flag, Rectangle dumpedBounds) {
		return null;
	}

	@Override
	public List<WebElement> findElements(String method, String locator) {
		return null;
	}

	@Override
	public boolean isEnabledFor(String propName, boolean print) {
		return false;
	}

	@Override
	public void closeDevice() {
		this.close();
	}

	/**
	 * Keys match ignoring case. "device.host" gives "usb" for a device with no remote agent, the
	 * version, manufacturer, model and screen size give null when DeviceInfoProvider has no info,
	 * and an unknown key is logged and gives null.
	 */
	@Override
	public String getProperty(String property) {
		if("orientation".equalsIgnoreCase(property)) {
			// "orientation" maps the isLandscape() result to Landscape or Portrait.
			return this.isLandscape() ? "Landscape" : "Portrait";
		} else {
			String pVal;
			if("device.remote".equalsIgnoreCase(property)) {
				pVal = String.valueOf(this.getDeviceInfo().isRemote());
				return pVal;
			} else if("device.name".equalsIgnoreCase(property)) {
				pVal = this.getDeviceInfo().toString();
				return pVal;
			} else if("device.sn".equalsIgnoreCase(property)) {
				pVal = this.getDeviceInfo().getSerialNumber();
				return pVal;
			} else if("device.os".equalsIgnoreCase(property)) {
				pVal = String.valueOf(this.getDeviceInfo().getDeviceType());
				return pVal;
			} else if("device.version".equalsIgnoreCase(property)) {
				DeviceGenericInfo device = DeviceInfoProvider.getInstance().getGenericInfo(this);
				return device == null ? null : device.getVersion();
			} else if("device.host".equalsIgnoreCase(property)) {
				pVal = this.getDeviceInfo().getRemoteAgent();
				return pVal == null ? "usb" : pVal;
			} else if("app.version".equalsIgnoreCase(property)) {
				return this.getAppVersion();
			} else if("instrumentation.version".equalsIgnoreCase(property)) {
				return this.getInstrumentationVersion();
			} else if("automator.version".equalsIgnoreCase(property)) {
				return this.getAutomatorVersion();
			} else if("device.manufacture".equalsIgnoreCase(property)) {
				DeviceGenericInfo device = DeviceInfoProvider.getInstance().getGenericInfo(this);
				return device == null ? null : device.getManufacture();
			} else if("device.model".equalsIgnoreCase(property)) {
				DeviceGenericInfo device = DeviceInfoProvider.getInstance().getGenericInfo(this);
				return device == null ? null : device.getModel();
			} else if("device.screensize".equalsIgnoreCase(property)) {
				DeviceGenericInfo device = DeviceInfoProvider.getInstance().getGenericInfo(this);
				return device == null ? null : device.getScreenSize();
			} else if("device.time".equalsIgnoreCase(property)) {
				return this.getDeviceTime();
			} else if("device.category".equalsIgnoreCase(property)) {
				return this.getDeviceCategory().toString();
			} else {
				_log.warn("The Property key " + property + " is not supported.");
				return null;
			}
		}
	}

	@Override
	public void applicationClearData(String packageName) {
	}

	@Override
	public abstract boolean isLandscape();

	@Override
	public boolean setFlags(boolean persist, boolean immediately) {
		return false;
	}

	@Override
	public void clearDeviceLog() {
	}

	@Override
	public boolean checkState(String property, boolean forceRefresh, boolean defaultVal) {
		return false;
	}

	/**
	 * Builds a "dumpHtml" script and runs it against the element through readFile, then returns
	 * the result text extracted from the JSON reply.
	 */
	@Override
	public String getPageHtml(String locator, int index, long timeout) {
		String result = this.readFile(locator, index, HybridWebElement.initScript(this, (String) null, "dump", "dumpHtml", "", 0, (String) null, this.isChrome()).toString(), timeout);
		return JSResult.extractResult(result);
	}

	/**
	 * Runs a "select" script with the value and binding through readFile; the reply is only
	 * logged, so failures show up only as exceptions from readFile.
	 */
	@Override
	public void typeText(String locator, int index, String text, String value, String binding, long timeout) {
		String result = this.readFile(locator, index, HybridWebElement.initScript(this, "*", text, "select", value, index, binding, this.isChrome()).toString(), timeout);
		_log.debug(JSResult.extractResult(result));
	}

	public com.torlelin.recorder.ElementSelector getRecorderPoint(Point point) {
		return null;
	}

	@Override
	public com.torlelin.recorder.ElementSelector findElementAt(Point offset, DumpNode root) {
		return null;
	}

	public abstract boolean isInteractive();

	@Override
	public void setRedToBlue(boolean flag) {
	}

	/**
	 * An empty window name is treated as none. The element is found with the locator
	 * "xpath=elementXpath", and any ";__webview=" suffix is cut before building the wrapper, so
	 * "//a;__webview=3" becomes "//a". Without frameRect the element's location is computed and
	 * the element itself is returned; otherwise getLocations returns the match inside that frame.
	 */
	@Override
	public HybridWebElement findImageElement(String windowName, int index, String xpath, String elementXpath, int depth, boolean isExactText, Rectangle frameRect, boolean respectFrames, boolean findAll) {
		if(windowName != null && windowName.isEmpty()) {
			windowName = null;
		}

		WebElement element = this.findElementBy(windowName, index, xpath + "=" + elementXpath);
		if(elementXpath.contains(";__webview=")) {
			elementXpath = elementXpath.split(Pattern.quote(";__webview="))[0];
		}

		HybridWebElement hybridElement = new HybridWebElement(this, xpath, elementXpath, depth, element, isExactText);
		hybridElement.setAutoScroll(findAll);
		hybridElement.setChrome(this.isChrome());
		if(frameRect == null) {
			hybridElement.getLocation();
			return hybridElement;
		}
		return hybridElement.getLocations(frameRect, respectFrames, depth);
	}

	@Override
	public WebElementMapper getDeviceSettings() {
		return this.webHelper;
	}

	/**
	 * Resolves the element the same way as findImageElement, with depth 0 and no exact-text match,
	 * and counts the matches.
	 */
	@Override
	public int countMatches(String windowName, int index, String xpath, String elementXpath) {
		if(windowName != null && windowName.isEmpty()) {
			windowName = null;
		}

		WebElement element = this.findElementBy(windowName, index, xpath + "=" + elementXpath);
		if(elementXpath.contains(";__webview=")) {
			elementXpath = elementXpath.split(Pattern.quote(";__webview="))[0];
		}

		HybridWebElement hybridElement = new HybridWebElement(this, xpath, elementXpath, 0, element, false);
		hybridElement.setChrome(this.isChrome());
		return hybridElement.getElementCount();
	}

	/**
	 * Like countMatches, but first converts frameRect to device coordinates through the web mapper
	 * and counts only matches inside it.
	 */
	@Override
	public int countMatchesInArea(String windowName, int index, String xpath, String elementXpath, Rectangle frameRect) {
		if(windowName != null && windowName.isEmpty()) {
			windowName = null;
		}

		WebElement element = this.findElementBy(windowName, index, xpath + "=" + elementXpath);
		if(elementXpath.contains(";__webview=")) {
			elementXpath = elementXpath.split(Pattern.quote(";__webview="))[0];
		}

		HybridWebElement hybridElement = new HybridWebElement(this, xpath, elementXpath, 0, element, false);
		hybridElement.setChrome(this.isChrome());
		Rectangle screenBounds = this.getDeviceSettings().toDeviceRectangle(frameRect);
		return hybridElement.getElementCountIn(screenBounds);
	}

	@Override
	public void setScreenBounds(Rectangle newSize) {
		if(this.getScreenState() != null) {
			this.getScreenState().setBounds(newSize);
		}

	}

	/**
	 * Returns 0.0 when no window exists, so callers cannot tell a missing window from a zero
	 * distance.
	 */
	@Override
	public double getDistance(Point begin, Point end, boolean respectX, boolean respectY) {
		return this.getScreenState() != null ? this.getScreenState().measureDistance(begin, end, respectX, respectY) : 0.0D;
	}

	@Override
	public void tapAt(Point point, int xBuffer, int yBuffer) {
		if(this.getScreenState() != null) {
			this.getScreenState().tapAt(point, xBuffer, yBuffer);
		}

	}

	/**
	 * Also creates the DeviceOpenProgress on first call, so getConnectionInfo returns null until
	 * this runs or setConnectionInfo is called.
	 */
	@Override
	public DeviceInfo getDeviceInfo() {
		if(this.openProgress == null) {
			this.openProgress = new DeviceOpenProgress(this.deviceInfo.getDeviceType());
		}

		return this.deviceInfo;
	}

	public String getAppVersion() {
		return "UNKNOWN";
	}

	public String getDeviceTime() {
		return "UNKNOWN";
	}

	public String getInstrumentationVersion() {
		return "UNKNOWN";
	}

	public String getAutomatorVersion() {
		return "UNKNOWN";
	}

	/**
	 * Matches the full display name exactly, or, after removing this device's scheme prefix, the
	 * serial ignoring case or the name exactly. With scheme "adb:", "adb:ABC123" matches a device
	 * whose serial is "abc123". Null gives false.
	 */
	@Override
	public boolean isAllowed(String deviceName) {
		if(deviceName == null) {
			return false;
		} else if(this.deviceInfo.toString().equals(deviceName)) {
			return true;
		} else {
			String name = deviceName;
			if(deviceName.startsWith(this.getDeviceScheme())) {
				name = deviceName.substring(this.getDeviceScheme().length());
			}

			return name.equalsIgnoreCase(this.deviceInfo.getSerialNumber()) ? true : (name.equals(this.deviceInfo.getName()) ? true : false);
		}
	}

	/**
	 * Same matching as isAllowed, but the display name also ignores case, the text after the
	 * scheme is trimmed, and a null serial or name cannot match.
	 */
	@Override
	public boolean isBlocked(String deviceName) {
		if(deviceName == null) {
			return false;
		} else if(this.deviceInfo.toString().equalsIgnoreCase(deviceName)) {
			return true;
		} else {
			String name = deviceName;
			if(deviceName.startsWith(this.getDeviceScheme())) {
				name = deviceName.substring(this.getDeviceScheme().length());
			}

			name = name.trim();
			if(this.deviceInfo.getSerialNumber() != null && name.equalsIgnoreCase(this.deviceInfo.getSerialNumber().trim())) {
				return true;
			} else {
				return this.deviceInfo.getName() != null && name.trim().equals(this.deviceInfo.getName().trim()) ? true : false;
			}
		}
	}

	public abstract String getDeviceScheme();

	/**
	 * Keeps only letters and digits of the name, then adds the device type in front and a
	 * timestamp with ".log" behind: "Galaxy S8+" gives
	 * "<type>_GalaxyS8_<yyyy-MM-dd_HH-mm-ss>.log".
	 */
	@Override
	public String getModelName() {
		String deviceName = this.getDeviceInfo().getName();
		deviceName = deviceName.replaceAll("[^a-zA-Z0-9]", "").replaceAll("\\s+", "_");
		deviceName = this.getDeviceType() + "_" + deviceName;
		SimpleDateFormat df = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
		deviceName = deviceName + df.format(new Date()) + ".log";
		return deviceName;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	/**
	 * True for a URL only while the EXPERIBROWSER_DEFAULT setting is off.
	 */
	protected boolean isUrlForExternalBrowser(String url) {
		return FileUtils.isUrl(url) && !AppConfiguration.getInstance().getBoolean(ProjectProperty.EXPERIBROWSER_DEFAULT);
	}

	/**
	 * Leaves http and https URLs as they are and removes one browser prefix matched ignoring case:
	 * "xwalk:index.html" gives "index.html". "chrome:" and "safari:" are both seven characters, so
	 * cutting "chrome:".length() removes either one.
	 */
	protected String stripBrowserPrefix(String url) {
		if(url == null) {
			return null;
		} else {
			String lowerCaseUrl = url.toLowerCase();
			if(!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
				return !lowerCaseUrl.startsWith("chrome:") && !lowerCaseUrl.startsWith("safari:") ? (url.toLowerCase().startsWith("experibrowser:") ? url.substring("experibrowser:".length()) : (url.toLowerCase().startsWith("chromebeta:") ? url.substring("chromebeta:".length()) : (url.toLowerCase().startsWith("firefox:") ? url.substring("firefox:".length()) : (url.toLowerCase().startsWith("xwalk:") ? url.substring("xwalk:".length()) : url)))) : url.substring("chrome:".length());
			} else {
				return url;
			}
		}
	}

	protected String normalizeUrl(String url) {
		if(url == null) {
			return null;
		} else {
			try {
				URI uri = new URI(url);
				String scheme = uri.getScheme();
				if(scheme == null) {
					url = "http://" + url;
				}
			} catch(URISyntaxException e) {
				_log.debug("Could not parse " + url + " . Url invalid syntax error ", e);
			}

			return url.trim();
		}
	}

	protected boolean isValidUrl(String url) {
		try {
			new URI(url);
			return true;
		} catch(URISyntaxException e) {
			_log.error("invalid url " + url);
			return false;
		}
	}

	/**
	 * Has no effect when deviceInfo is null or no monitor is registered for the serial.
	 */
	@Override
	public void setMonitorPollingInterval(long pollingInterval) {
		if(this.deviceInfo != null) {
			DeviceMonitor deviceMonitor = DeviceMonitorManager.getInstance().getMonitor(this.deviceInfo.getSerialNumber());
			if(deviceMonitor != null) {
				deviceMonitor.setPollingInterval(pollingInterval);
			}
		}
	}

	/**
	 * Null while monitoring is stopped; otherwise joins "description: latest data" of every
	 * monitor with a sample, separated by ", ", for example "CPU: 12, Memory: 300".
	 */
	@Override
	public String getOsVersion() {
		if(!this.logMonitor.isRunning()) {
			return null;
		} else {
			StringBuffer result = new StringBuffer();
			boolean isFirst = true;
			ArrayList<Monitor> monitors = this.logMonitor.getMonitors();
			for(Monitor monitor : monitors) {
				if(monitor.getLatest() == null) {
					continue;
				}
				if(!isFirst) {
					result.append(", ");
				}

				isFirst = false;
				result.append(monitor.getDescription() + ": " + monitor.getLatest().data);
			}

			return result.toString();
		}
	}

	@Override
	public boolean isEmulated() {
		return false;
	}

	@Override
	public boolean isTablet() {
		return false;
	}

	@Override
	public void shake() {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	/**
	 * Holds the featureMap monitor across the check and the call, so the LOCATION feature cannot
	 * be swapped in between; the stored marker must implement LocationAwareElement or the cast
	 * fails.
	 */
	@Override
	public final void setLocation(GeoLocation location) {
		synchronized(this.featureMap) {
			if(!this.supportsFeature(DevicePermission.LOCATION)) {
				throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.OPERATION_FAILURE);
			} else {
				((LocationAwareElement) this.featureMap.get(DevicePermission.LOCATION)).setLocationListener(location);
			}
		}
	}

	@Override
	public final void clearLocation() {
		synchronized(this.featureMap) {
			if(!this.supportsFeature(DevicePermission.LOCATION)) {
				throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.OPERATION_FAILURE);
			} else {
				((LocationAwareElement) this.featureMap.get(DevicePermission.LOCATION)).clearLocation();
			}
		}
	}

	// Stops monitoring and returns the collected samples as CSV text.
	@Override
	public String stopMonitor() {
		// Aborts the registered video Recorder before anything else, so a recording does not
		// continue after monitoring stops.
		Recorder videoCore = (Recorder) DialogRegistry.getInstance().getDialog(this.deviceInfo.getSerialNumber(), DialogType.VideoCore);
		if(videoCore != null) {
			videoCore.abort();
		}

		StringBuffer result = new StringBuffer();
		if(this.logMonitor != null) {
			this.logMonitor.stopMonitor();
		}

		if(this.logMonitor != null && this.logMonitor.getMonitors().size() > 0) {
			ArrayList<Monitor> monitors = this.logMonitor.getMonitors();
			boolean atLeastOneStepInfo = false;
			if(monitors.size() > 0) {
				// Rows follow the first monitor's history, and the "Step Info" column appears only
				// when one of its samples has a source.
				ArrayList<MonitorSample> sampleBuffer = monitors.get(0).getHistory();
				for(MonitorSample sample : sampleBuffer) {
					if(sample.source != null) {
						atLeastOneStepInfo = true;
					}
				}

				result.append("Date,");
				if(atLeastOneStepInfo) {
					result.append("Step Info,");
				}

				// Every name and value is followed by a comma, so each line ends with one. With
				// monitors "CPU" and "Memory", the header is "Date,CPU,Memory," and a row where
				// Memory has fewer samples ends with an empty cell.
				for(Monitor monitor : monitors) {
					result.append(monitor.getName());
					result.append(',');
				}

				result.append('\n');

				for(int i = 0; i < sampleBuffer.size(); ++i) {
					result.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date(sampleBuffer.get(i).time)));
					result.append(',');
					if(atLeastOneStepInfo) {
						String stepInfo = "";
						if(sampleBuffer.get(i).source != null) {
							stepInfo = sampleBuffer.get(i).source;
						}

						result.append(stepInfo);
						result.append(',');
					}

					for(Monitor monitor : monitors) {
						ArrayList<MonitorSample> monitorSamples = monitor.getHistory();
						if(i < monitorSamples.size()) {
							result.append(monitorSamples.get(i).data);
						}

						result.append(',');
					}

					result.append('\n');
				}
			}
		}

		// Drains the samples after the CSV is built, so a second call returns only the samples
		// gathered since.
		if(this.logMonitor != null) {
			this.logMonitor.drainMonitors();
		}

		return result.toString();
	}

	/**
	 * When no file exists at the path, the path is looked up as a name in the application
	 * repository, which is reloaded first only if it holds no applications. A failed search throws
	 * with the path, which becomes the absolute file path when a package was found.
	 */
	protected File resolveApplicationFile(String applicationFilePath) {
		File applicationFile = new File(applicationFilePath);
		if(!applicationFile.exists()) {
			if(AppRepository.getInstance().getApplicationCount() == 0) {
				AppRepository.getInstance().reload();
			}

			AppPackage aPackage = AppRepository.getInstance().find(applicationFilePath);
			if(aPackage != null) {
				applicationFile = aPackage.getFile();
				applicationFilePath = applicationFile.getAbsolutePath();
			}
		}

		if(!applicationFile.exists()) {
			throw new RuntimeException("Failed to find application file: " + applicationFilePath);
		} else {
			return applicationFile;
		}
	}

	public abstract InputHandler getAgent();

	@Override
	public void setMonitorTestState(String name) {
		DeviceMonitorManager.getInstance().addTestState(name);
	}

	public boolean isLeader() {
		return this.rollMode.equals(RollRole.LEADER);
	}

	public boolean isFollower() {
		return this.rollMode.equals(RollRole.FOLLOWER);
	}

	/**
	 * Local devices are always available. For a remote device, a missing cloud user is recorded as
	 * a connectivity failure in the open progress and gives false; otherwise the cloud server
	 * checks the reservation, reserving the device when autoReserveOnServer is set.
	 */
	public boolean isAvailableForUser(boolean autoReserveOnServer, boolean disconnectReserved) {
		if(!this.getDeviceInfo().isRemote()) {
			return true;
		} else {
			CloudServerManager manager = CloudServerManager.getInstance();
			String serverAddress = CloudServerCache.CACHE.getServerAddress();
			CloudServerUserInfo user = CloudServerCache.CACHE.getUserInfo();
			CloudEvent cloud = manager.getServer(serverAddress);
			if(user == null) {
				this.getConnectionInfo().record("Cloud Server Connectiivity", "Failure");
			}

			return user != null && cloud.checkDeviceReservation(this.getDeviceInfo().getSerialNumber(), autoReserveOnServer, disconnectReserved);
		}
	}

	@Override
	public boolean setAutoRefresh(boolean reconnect) {
		return this.isAvailableForUser(reconnect, true);
	}

	/**
	 * The reservation is queried even when no user is cached, but only true with both a user and a
	 * reservation.
	 */
	@Override
	public boolean isReserved() {
		if(!this.getDeviceInfo().isRemote()) {
			return true;
		} else {
			CloudServerManager manager = CloudServerManager.getInstance();
			String serverAddress = CloudServerCache.CACHE.getServerAddress();
			CloudServerUserInfo user = CloudServerCache.CACHE.getUserInfo();
			CloudEvent cloud = manager.getServer(serverAddress);
			boolean reserved = cloud.checkReservation(this.getDeviceInfo().getSerialNumber(), false);
			return user != null && reserved;
		}
	}

	/**
	 * Only checks availability, reserving the device if needed without disconnecting others; it
	 * throws when the device is not reserved for the current user.
	 */
	@Override
	public void reboot() {
		if(!this.isAvailableForUser(true, false)) {
			throw new RuntimeException("The device " + this.getDeviceInfo().getName() + " is not reserved for the current user.");
		}
	}

	public void onAndroidEvent(ScreenMode event) {
	}

	@Override
	public boolean isBusy2() {
		return this.busy;
	}

	@Override
	public void setDebugMode(boolean busy) {
		this.busy = busy;
	}

	@Override
	public int getIndex(String field, int value0, boolean accountLocked) {
		return 0;
	}

	/**
	 * Refreshes the selector with each web dump against the full screen bounds.
	 */
	public void addWebDumps(DumpSelector dumpSelector, ProgressMonitor2 progressMonitor) {
		List webDumps = this.collectWebDumps(this.isChrome(), dumpSelector, progressMonitor);
		if(webDumps != null && webDumps.size() > 0) {
			for(WebDumpLoader webDump : (List<WebDumpLoader>) webDumps) {
				dumpSelector.refresh(webDump, this.getScreenBounds());
			}
		}

	}

	@Override
	public List<Object> listElements(boolean isChrome, ProgressMonitor2 progressMonitor) {
		return this.collectWebDumps(isChrome, (DumpSelector) null, progressMonitor);
	}

	/**
	 * A Chrome device dumps one element found through findElementWithDump, other devices every
	 * element that getAllElements returns. Scripts are initialised once before the loop; a dump
	 * that fails is logged and left out, so the list may be shorter than the element list.
	 */
	private List<Object> collectWebDumps(boolean isChrome, DumpSelector dumpSelector, ProgressMonitor2 monitor) {
		ArrayList webDumps = new ArrayList();
		List webElements;
		if(!isChrome) {
			webElements = this.getAllElements();
		} else {
			WebElement dump = this.findElementWithDump((String) null, 0, (String) null, dumpSelector != null ? dumpSelector.getRoot() : null);
			webElements = new ArrayList(1);
			webElements.add(dump);
		}

		if(webElements != null && webElements.size() > 0) {
			HybridWebElement.initScripts();
			for(WebElement element : (List<WebElement>) webElements) {
				try {
					webDumps.add(HybridWebElement.createWebDump(this, element, monitor));
				} catch(Exception e) {
					_log.error("Failed To create web dump", e);
				}
			}
		}

		return webDumps;
	}

	@Override
	public boolean isEmulator() {
		return false;
	}

	@Override
	public OperationResult performOnElement(String operation, int index, int min, WebElement root) {
		return null;
	}

	/**
	 * featureMap's own monitor guards every read and write, so setLocation and clearLocation can
	 * call this while already holding it.
	 */
	@Override
	public final boolean supportsFeature(DevicePermission permission) {
		synchronized(this.featureMap) {
			return this.featureMap.containsKey(permission);
		}
	}

	public final void setFeature(DevicePermission permission, DeviceMarker marker) {
		synchronized(this.featureMap) {
			this.featureMap.put(permission, marker);
		}
	}

	/**
	 * Adds the feature only when no non-null marker is present and returns the stored one, so a
	 * second caller gets the first caller's marker.
	 */
	protected final DeviceMarker getOrAddFeature(DevicePermission permission, DeviceMarker feature) {
		synchronized(this.featureMap) {
			if(null == this.featureMap.get(permission)) {
				this.featureMap.put(permission, feature);
			}

			return this.featureMap.get(permission);
		}
	}

	@Override
	public boolean isChrome() {
		return false;
	}

	@Override
	public void setLocked(boolean status) {
		this.locked = status;
	}

	@Override
	public void setHidden(boolean status) {
		this.hidden = status;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Instrumented dumps come from getDump; a request for non-instrumented native content is
	 * refused.
	 */
	@Override
	public DumpNode dumpUi(DumpOptions option) {
		if(option.isNonInstrumentedOnly()) {
			throw new InternalException((Exception) null, "Non instrumentation native is not supported", InternalException.USER_INPUT_ERROR);
		} else {
			return this.getDump();
		}
	}

	/**
	 * Only for remote devices. A package id other than -1 installs by id, otherwise by name
	 * without the "cloud:" prefix; any cloud error is wrapped as an operation failure. The
	 * returned info carries the package name as given, prefix included, and its version.
	 */
	protected ActivityInfo installCloudApp(AppPackage appPackage, boolean build, boolean dryRun, InstallOptions options) {
		if(!this.getDeviceInfo().isRemote()) {
			throw new InternalException((Exception) null, "Cloud applications must not be installed on local devices", InternalException.USER_INPUT_ERROR);
		} else {
			CloudEvent cloud = CloudEvent.getForCurrentUser();

			try {
				if(appPackage.getId() != -1L) {
					cloud.installCloudApplicationByID(appPackage.getId(), this.getDeviceInfo().getSerialNumber(), build, dryRun, null);
				} else {
					cloud.installCloudApplication(this.getDeviceInfo().getSerialNumber(), this.stripCloudPrefix(appPackage.getName()), build, dryRun, null);
				}
			} catch(Exception e) {
				throw new InternalException(e, "Failed to install cloud application: ", InternalException.OPERATION_FAILURE);
			}

			ActivityInfo app = new ActivityInfo();
			app.setPackageName(appPackage.getName());
			app.setVersion(String.valueOf(appPackage.getVersion()));
			return app;
		}
	}

	/**
	 * Removes a leading "cloud:" only: "cloud:demo" gives "demo", while null and other names pass
	 * through.
	 */
	protected String stripCloudPrefix(String name) {
		return name != null && name.startsWith("cloud:") ? name.substring("cloud:".length()) : name;
	}

	/**
	 * Returns true on success; any cloud error is thrown as an operation failure, so false is
	 * never returned.
	 */
	protected boolean uninstallCloudApp(String appName, boolean asyncMode) {
		if(!this.getDeviceInfo().isRemote()) {
			throw new InternalException((Exception) null, "Cloud applications must not be uninstalled from local devices", InternalException.USER_INPUT_ERROR);
		} else {
			CloudEvent cloud = CloudEvent.getForCurrentUser();

			try {
				cloud.uninstallCloudApplication(this.getDeviceInfo().getSerialNumber(), this.stripCloudPrefix(appName), asyncMode);
				return true;
			} catch(Exception e) {
				throw new InternalException(e, "Failed to install cloud application: ", InternalException.OPERATION_FAILURE);
			}
		}
	}

	@Override
	public boolean isSecured() {
		return false;
	}

	@Override
	public boolean isRooted() {
		return true;
	}

	/**
	 * Asks the dump thread to stop but keeps it, so a later reconnect or getRange reuses the same
	 * object.
	 */
	@Override
	public void prepare() {
		if(this.screenRecorder != null) {
			this.screenRecorder.requestStop();
		}

	}

	@Override
	public void reconnect() {
		if(this.screenRecorder == null) {
			this.screenRecorder = new DumpThread(this);
		}

	}

	/**
	 * Creates the dump thread on demand, then asks it for the dump covering the given time and
	 * duration.
	 */
	@Override
	public DumpNode getRange(long time, long dur) {
		this.reconnect();
		return this.screenRecorder.getDump(time, dur);
	}

	@Override
	public void setVolume(int volume) {
		throw new InternalException((Exception) null, "Cannot set the window size for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setOrientation(int screenRate) {
		throw new InternalException((Exception) null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setWifi(boolean enabled) {
		throw new InternalException((Exception) null, "Cannot set the screen refresh for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setBattery(int frameDelay) {
		this.frameDelay = frameDelay;
	}

	@Override
	public int getBatteryLevel() {
		return this.frameDelay;
	}

	@Override
	public void setRegion(int left, int top, int right, int bottom, int time) {
		throw new InternalException((Exception) null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public List<String> getAppList() {
		return this.listApps(true);
	}

	@Override
	public List<String> listApps(boolean includeSystemPackages) {
		throw new InternalException((Exception) null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public ActivityInfo getRecorder() {
		throw new InternalException((Exception) null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	@Override
	public double getCpuLoad() {
		return 0.0D;
	}

	@Override
	public double getLatitude() {
		return 1.0D;
	}

	@Override
	public double getLongitude() {
		return 1.0D;
	}

	@Override
	public DeviceCategory getDeviceCategory() {
		return this.getDeviceInfo() != null && this.getDeviceInfo().getCategory() != null ? this.getDeviceInfo().getCategory() : DeviceCategory.UNKNOWN;
	}

	/**
	 * Reads the web view timeout setting on the first call and caches it; as long as the setting
	 * is negative, it is read again on each call.
	 */
	@Override
	public int getIndex() {
		if(this.webviewTimeout < 0) {
			this.webviewTimeout = DeviceSetting.WEBVIEW_TIMEOUT.getInt(this);
		}

		return this.webviewTimeout;
	}

	@Override
	public void simulateCapture(String fingerId) throws FileNotFoundException {
		throw new InternalException((Exception) null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	/**
	 * Returns the image rate override, or the IMAGE_RATE_OTHER setting when the override is -1.
	 */
	@Override
	public int getOrientation() {
		return this.imageRate != -1 ? this.imageRate : this.getDefaultImageRate();
	}

	@Override
	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * The override wins unless it is -1, then the QUALITY_OTHER setting applies.
	 */
	@Override
	public int getEffectiveQuality() {
		return this.quality != -1 ? this.quality : this.getQuality();
	}

	@Override
	public int getQuality() {
		return DeviceSetting.QUALITY_OTHER.getIntFor(this.deviceInfo);
	}

	public int getDefaultImageRate() {
		return DeviceSetting.IMAGE_RATE_OTHER.getIntFor(this.deviceInfo);
	}

	@Override
	public int getCaptureQuality() {
		return 90;
	}

	@Override
	public int getChromeLoadTimeout() {
		return -1;
	}

	@Override
	public void setChromeLoadTimeout(int timeout) {
		throw new InternalException((Exception) null, "This property is not supported for this device.", InternalException.USER_INPUT_ERROR);
	}

	public int getMinValue() {
		return -1;
	}

	@Override
	public void openRecentApps() {
		_log.info("Recent Apps operation not available on this device");
	}

	@Override
	public boolean isIdle() {
		return false;
	}

	@Override
	public boolean isAudioSupported() {
		return this.nativeMode;
	}

	@Override
	public void setAudioSupported(boolean audioSupported) {
		this.nativeMode = audioSupported;
	}

	@Override
	public DeviceOpenProgress getConnectionInfo() {
		return this.openProgress;
	}

	@Override
	public void setConnectionInfo(DeviceOpenProgress info) {
		this.openProgress = info;
	}

	@Override
	public int getMaxStringSize() {
		return this.maxStringSize;
	}

	@Override
	public void setMaxStringSize(int maxStringSize) {
		this.maxStringSize = maxStringSize;
	}

	/**
	 * The file must exist. For a remote device the file is uploaded to the out-line audio host
	 * with a 180-second limit, and the agent there plays the uploaded name on the out line.
	 * Locally a missing out line throws; otherwise a running player is stopped before the new file
	 * starts, so only one file plays per line.
	 */
	@Override
	public void startAudioPlay(String audioFilePath) {
		if(!(new File(audioFilePath)).exists()) {
			throw new InternalException((Exception) null, "File not found: " + audioFilePath, InternalException.USER_INPUT_ERROR);
		} else if(this.getDeviceInfo().isRemote()) {
			CloudEvent cloud = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = cloud.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String host = lineInfo.getOutLineAudioHost();
			String port = lineInfo.getOutLineAudioPort();
			String hostWithPort = host + ":" + port;
			File audioFile = new File(audioFilePath);
			boolean secured = this.getDeviceInfo().isAgentSecured();
			// The port comes from the cloud as text, so a non-numeric value fails here with a
			// NumberFormatException.
			UploadFileLogic fileLogic = new UploadFileLogic(audioFile, host, Integer.parseInt(port), uploadTimeoutSeconds * 1000L, secured);

			String remoteFileName = fileLogic.upload();

			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			audioAgent.startAudioPlay(remoteFileName, lineInfo.getOutLineName());
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineName = AudioChannelManager.INSTANCE.getOutLineName(deviceSerialNumber);
			if(lineName == null) {
				throw new InternalException((Exception) null, "No out audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			}

			if(audioFilePath.isEmpty()) {
				AudioRegistry.getInstance().stopPlayer(lineName);
			} else {
				AudioPlayer player = AudioRegistry.getInstance().createPlayer(lineName);
				if(player.isPlaying()) {
					player.setStop();
				}

				player.play(new File(audioFilePath));
			}
		}

	}

	/**
	 * Remote devices ask the out-line audio agent; local devices check the registry for the
	 * device's out line and throw when none is assigned.
	 */
	@Override
	public boolean isAudioPlaying() {
		if(this.getDeviceInfo().isRemote()) {
			CloudEvent cloud = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = cloud.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String host = lineInfo.getOutLineAudioHost();
			String port = lineInfo.getOutLineAudioPort();
			String hostWithPort = host + ":" + port;
			boolean secured = this.getDeviceInfo().isAgentSecured();
			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			return audioAgent.isAudioPlaying(lineInfo.getOutLineName());
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineName = AudioChannelManager.INSTANCE.getOutLineName(deviceSerialNumber);
			if(lineName == null) {
				throw new InternalException((Exception) null, "No out audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			} else {
				return AudioRegistry.getInstance().isPlaying(lineName);
			}
		}
	}

	/**
	 * Uses the in line on both paths, remote through its audio agent and local through the
	 * registry.
	 */
	@Override
	public boolean isAudioRecording() {
		if(this.getDeviceInfo().isRemote()) {
			CloudEvent cloud = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = cloud.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String host = lineInfo.getInLineAudioHost();
			String port = lineInfo.getInLineAudioPort();
			String hostWithPort = host + ":" + port;
			boolean secured = this.getDeviceInfo().isAgentSecured();
			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			return audioAgent.isAudioRecording(lineInfo.getInLineName());
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineName = AudioChannelManager.INSTANCE.getInLineName(deviceSerialNumber);
			if(lineName == null) {
				throw new InternalException((Exception) null, "No out audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			} else {
				return AudioRegistry.getInstance().isRecordingActive(lineName);
			}
		}
	}

	/**
	 * Remote recording starts on the in-line agent; locally a running recorder is stopped before
	 * recording into the new file. Either way the path is stored for stopAudioRecording.
	 */
	@Override
	public void startAudioRecording(String audioFilePath) {
		if(this.getDeviceInfo().isRemote()) {
			CloudEvent cloud = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = cloud.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String host = lineInfo.getInLineAudioHost();
			String port = lineInfo.getInLineAudioPort();
			String hostWithPort = host + ":" + port;
			boolean secured = this.getDeviceInfo().isAgentSecured();
			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			audioAgent.startAudioRecording(lineInfo.getInLineName());
			this.audioFile = audioFilePath;
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineNameTmp = AudioChannelManager.INSTANCE.getInLineName(deviceSerialNumber);
			if(lineNameTmp == null) {
				throw new InternalException((Exception) null, "No in audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			}

			AudioRecorder logBuffer = AudioRegistry.getInstance().getRecorder(lineNameTmp);
			if(logBuffer.isRecording()) {
				logBuffer.setStop();
			}

			logBuffer.startRecording(new File(audioFilePath));
			this.audioFile = audioFilePath;
		}

	}

	@Override
	public LocatorConverter createCapture(LanguageProperties wrapped) {
		return new PropertyLocatorConverter(wrapped);
	}

	/**
	 * Stops the audio recording and returns the stored path. On a remote device the file is
	 * downloaded from the audio host into that path; a failed download is logged and thrown.
	 */
	@Override
	public String stopAudioRecording() {
		if(this.getDeviceInfo().isRemote()) {
			CloudEvent monitor = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = monitor.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String audioHost = lineInfo.getInLineAudioHost();
			String audioPort = lineInfo.getInLineAudioPort();
			String hostWithPort = audioHost + ":" + audioPort;
			boolean secured = this.getDeviceInfo().isAgentSecured();
			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			audioAgent.stopAudioRecording(lineInfo.getInLineName());
			String downloadUrl = null;

			try {
				downloadUrl = (secured ? "https://" : "http://") + hostWithPort + "/remoting/downloadAudioFile?audioLineName=" + URLEncoder.encode(lineInfo.getInLineName(), "UTF-8");
				FileDownloader.downloadFile(new URL(downloadUrl), this.audioFile);
			} catch(Exception e) {
				_log.error("Cannot download recorded audio file from audio device host machine: " + downloadUrl + "; " + e.getMessage());
				throw new InternalException(e, "Cannot download recorded audio file from audio device host machine: " + downloadUrl, InternalException.DEVICE_INTERACTION);
			}
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineName = AudioChannelManager.INSTANCE.getInLineName(deviceSerialNumber);
			if(lineName == null) {
				throw new InternalException((Exception) null, "No in audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			}

			// Stops the local recorder only when it is still recording, then returns the stored
			// path either way.
			AudioRecorder recorder = AudioRegistry.getInstance().getRecorder(lineName);
			if(recorder.isRecording()) {
				AudioRegistry.getInstance().stopRecorder(lineName);
			}
		}

		return this.audioFile;
	}

	/**
	 * Remote playback is stopped through the out-line agent; locally a player is obtained for the
	 * line and stopped only when it is playing.
	 */
	@Override
	public void stopAudioPlay() {
		if(this.getDeviceInfo().isRemote()) {
			CloudEvent cloud = CloudEvent.getForCurrentUser();
			AudioLineInfo lineInfo = cloud.getAudioLineInfo(this.getDeviceInfo().getSerialNumber());
			String host = lineInfo.getOutLineAudioHost();
			String port = lineInfo.getOutLineAudioPort();
			String hostWithPort = host + ":" + port;
			boolean secured = this.getDeviceInfo().isAgentSecured();
			AgentManagementService audioAgent = this.getAudioAgent(hostWithPort, secured);
			audioAgent.stopAudioPlay(lineInfo.getOutLineName());
		} else {
			String deviceSerialNumber = this.getDeviceInfo().getSerialNumber();
			String lineName = AudioChannelManager.INSTANCE.getOutLineName(deviceSerialNumber);
			if(lineName == null) {
				throw new InternalException((Exception) null, "No in audio line for device " + deviceSerialNumber, InternalException.USER_INPUT_ERROR);
			}

			AudioPlayer audioPlayer = AudioRegistry.getInstance().createPlayer(lineName);
			if(audioPlayer.isPlaying()) {
				AudioRegistry.getInstance().stopPlayer(lineName);
			}
		}

	}

	/**
	 * Reuses a registered agent for host:port or connects a new one. A failed connect is logged
	 * and thrown with its cause.
	 */
	private AgentManagementService getAudioAgent(String audioHostWithPort, boolean secured) {
		// A failed connect is logged and thrown with its cause as a device interaction error.
		AgentConnection audioAgent = AgentRegistry.getInstance().agentFor(audioHostWithPort);

		try {
			if(audioAgent == null) {
				AgentRegistry.getInstance().connectAgent(audioHostWithPort, secured);
				audioAgent = AgentRegistry.getInstance().agentFor(audioHostWithPort);
			}
		} catch(Exception e) {
			_log.error("Cannot add remote audio agent for device: " + this.deviceInfo.getSerialNumber());
			throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
		}

		return audioAgent.getService();
	}

	@Override
	public void attachListener(DialogCloser closer) {
		this.deviceListeners.add(closer);
	}

	public LogBuffer getScreenshotSource() {
		return null;
	}

	/**
	 * Online status comes from the control object: an AndroidDevice reports isOnline, an IosDevice
	 * its connected flag, and anything else or null counts as offline.
	 */
	@Override
	public boolean isOnline() {
		Object control = this.getControlObject();
		if(control == null) {
			return false;
		} else if(control instanceof AndroidDevice) {
			return ((AndroidDevice) control).isOnline();
		} else if(control instanceof IosDevice) {
			return ((IosDevice) control).getConnected();
		} else {
			return false;
		}
	}

	@Override
	public void applyAuthResponse(MockAuthenticationResponse response, int delay) {
		throw new InternalException((Exception) null, "Command is not supported for this device", InternalException.DEVICE_INTERACTION);
	}

	public DeviceLogger createConnector() {
		return new DeviceLoggerAdapter(this);
	}

	@Override
	public String getNotes() {
		return this.notes;
	}

	@Override
	public void setNotes(String notes) {
		this.notes = notes;
	}

	@Override
	public void setAlias(String appName) {
		_log.info("Start Monitoring for app: " + appName);
	}

	@Override
	public void applyGestures(List<GestureEvent> events) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setOption(String option, Boolean value) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public boolean isSupported(String option) {
		throw new InternalException((Exception) null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void releaseResources() {
	}

	@Override
	public void resumeDevice() {
	}

	@Override
	public Object getSession() {
		return this.getScreenRecorder();
	}

	@Override
	public Object getNativeHandle() {
		return this.getScreenshotSource();
	}

	@Override
	public Object getElementAtPoint(java.awt.Point point) {
		return this.getRecorderPoint(point);
	}

	@Override
	public InputListener getTrace() {
		return this.getAgent();
	}

	/**
	 * Builds the exception rather than throwing it, so callers write "throw notSupported(...)";
	 * the message is the argument plus " is not supported on this device".
	 */
	private static InternalException notSupported(String what) {
		return new InternalException((Exception) null, what + " is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public DeviceType getDeviceType() {
		return this.getDeviceInfo().getDeviceType();
	}

	@Override
	public String getSerial() {
		return this.getDeviceInfo().getSerialNumber();
	}

	@Override
	public String getDeviceName2() {
		return this.getDeviceName();
	}

	@Override
	public String getCounterValue(String propertyName) {
		return this.getDeviceProperty(propertyName);
	}

	@Override
	public String getBuildId() {
		return null;
	}

	@Override
	public boolean canUse(HardwareKey key) {
		return this.isCompatibleWith(key);
	}

	@Override
	public void clearState() {
		this.resetState();
	}

	@Override
	public void clearCache() {
		throw notSupported("Clearing the cache");
	}

	@Override
	public void refresh() {
		this.dumpOnRequest();
	}

	@Override
	public void reset() {
		this.resetState();
	}

	/** The display count is the screen quality. */
	@Override
	public int getDisplayCount() {
		return this.getQuality();
	}

	@Override
	public void setDialogCloser(DialogCloser dialogCloser) {
		this.attachListener(dialogCloser);
	}

	@Override
	public int indexOfProperty(ProjectProperty property) {
		return this.transform(property);
	}

	@Override
	public boolean isAvailable() {
		return this.isOnline();
	}

	@Override
	public boolean isConnected() {
		return this.isOnline();
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public boolean isInstalled() {
		return false;
	}

	/** The device's own dump; devices that dump their UI override it. */
	@Override
	public DumpNode getDump() {
		throw notSupported("Dump");
	}

	@Override
	public DumpNode getDumpFile() {
		return this.getDump();
	}

	/**
	 * Passes a zero timeout and onlyHidden false, so a missing element gives null after one
	 * attempt and a 500 ms wait instead of an exception.
	 */
	@Override
	public WebElement findElementBy(String method, int index, String locator) {
		return this.findElement(method, locator, index, 0L, false);
	}

	/**
	 * Ignores the dump and searches through the web driver as findElementBy does.
	 */
	@Override
	public WebElement findElementWithDump(String method, int index, String locator, DumpNode dump) {
		return this.findElementBy(method, index, locator);
	}

	/**
	 * Relies on findElements, which returns null in this class, so collectWebDumps gets nothing to
	 * dump unless a subclass overrides it.
	 */
	@Override
	public List<WebElement> getAllElements() {
		return this.findElements("xpath", "//*");
	}

	/** The whole screen: a device's window is its screen, which the Controller names by the device's title. */
	@Override
	public Rectangle getElementBoundsAt(String element, int index) {
		// Falls back to a second read after resetState, so a device still without a size after
		// that fails with a NullPointerException.
		Dimension size = this.getScreenSize();
		if (size == null) {
			// no screen size before the device's first connection: connect, as the input commands do
			this.resetState();
			size = this.getScreenSize();
		}
		return new Rectangle(0, 0, size.width, size.height);
	}

	/**
	 * Passes a zero timeout to findByNameWithTimeout, which in this class always throws.
	 */
	@Override
	public ActivityInfo findByName(String name, boolean wait) {
		return this.findByNameWithTimeout(name, wait, 0L);
	}

	@Override
	public ActivityInfo findByNameWithTimeout(String name, boolean wait, long timeout) {
		throw notSupported("Finding an application by name");
	}

	@Override
	public String getStatus(String status, String item) {
		return null;
	}

	/** The device log; null where the device keeps none. */
	@Override
	public String getLog() {
		return null;
	}

	@Override
	public String getPropertyFor(String appName, String type) {
		throw notSupported("Reading application properties");
	}

	@Override
	public String resolveValue(String defaultValue, String key) {
		return null;
	}

	@Override
	public boolean installApplication(String appLocation, String name, int flags) {
		throw notSupported("Installing an application this way");
	}

	/** Runs the script in the element found by the locator; devices with web views override it. */
	@Override
	public String readFile(String locator, int index, String script, long timeout) {
		throw notSupported("Running scripts in elements");
	}

	@Override
	public void performGesture(String itemName, String itemText, int count, boolean left, int what, int howMuch) {
		throw notSupported("The gesture");
	}

	@Override
	public void executeAction(String name, com.torlelin.image.AgentCommands commands, ImageRegion region) {
		throw notSupported("The action " + name);
	}

	@Override
	public OperationResult runOperation(DumpNode node, com.torlelin.image.ImageOperationType type, String... args) {
		throw notSupported("The operation " + type);
	}

	/** A key that names no device types fits every device. */
	@Override
	public boolean isCompatibleWith(HardwareKey key) {
		return key.getDeviceTypes() == null || java.util.Arrays.asList(key.getDeviceTypes()).contains(this.getDeviceType());
	}

	/** The brightness is the screen quality. */
	@Override
	public void setBrightness(int quality) {
		this.setQuality(quality);
	}

	@Override
	public boolean isLocal() {
		return !this.getDeviceInfo().isRemote();
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Converts isRotated into degrees: 90 when rotated, 0 otherwise.
	 */
	@Override
	public int getRotation() {
		return this.isRotated() ? 90 : 0;
	}

	/**
	 * Always a one-entry list holding the serial number, which may be null for a device built
	 * without DeviceInfo values.
	 */
	@Override
	public ArrayList<String> getDeviceIds() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(this.getSerial());
		return ids;
	}

	/**
	 * Returns the device setting, or defaultValue only when the setting is null; an empty string
	 * is returned as is.
	 */
	@Override
	public String lookupValue(String propertyName, String defaultValue) {
		String value = this.getDeviceProperty(propertyName);
		return value != null ? value : defaultValue;
	}
}
