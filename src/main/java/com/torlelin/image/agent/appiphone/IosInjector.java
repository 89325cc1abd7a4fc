/*
 * Drives an iOS device over two channels: a binary message socket to an in-app instrumentation
 * client, used for touches, keys and screen frames, and a UI automation connection used in
 * full-control mode. connect starts the reader thread and waits for connected, which
 * openConnection sets, then may start a watchdog. Touch and key methods take the socket path when
 * ensureInstrumentation returns true and the automation path otherwise. Frames reach storeFrame
 * from the socket or from a screenshot supplier chosen by getScreenshotSupplier, and
 * getScreenImage hands them out using imageIndex and frameReady. Small commands such as launch,
 * version, orientation and exit go as GET requests through requestCommand, and close tears down
 * threads, supplier, automation, agent state and sockets in that order.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenStreamService;
import com.torlelin.cloudagent.api.ScreenConnectionListener.ScreenProviderServiceType;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.DeviceEventListener;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.ImageRateTracker;
import com.torlelin.device.ios.IosDeviceAgent;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.device.ios.IosScreenshotSupplier;
import com.torlelin.device.ios.IosScreenImageReader;
import com.torlelin.device.ios.IosUiAutomation;
import com.torlelin.device.ios.PngIosScreenReader;
import com.torlelin.device.ios.SlicedIosScreenReader;
import com.torlelin.device.ios.ScreenshotReader;
import com.torlelin.device.ios.profile.NoWildcardAndNonPrefixedProfileAvailable;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screenshot.PaltielXScreenshotClient;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.ios.xcautomation.XCAutomationConnection;
import com.torlelin.device.ios.xcautomation.XcAutomationRunner;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.ImageProperty;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.agent.commands.multitouch.ios.IosGestureBuilder;
import com.torlelin.image.agent.iphone.InstrumentationClient;
import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;
import com.torlelin.image.agent.iphone.IPhoneModel;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class IosInjector extends AbstractIPhoneAgent implements DeviceEventListener {
	static Logger _log = Logger.getLogger(IosInjector.class);
	static long defaultVersion = 1L;

	/**
	 * Model used by the socket-path touch methods to scale coordinates; it starts as UNKNOWN in
	 * the constructor, while the full-control paths use getScreenType(), which is derived from the
	 * current frame size.
	 */
	IPhoneModel screenType;

	/**
	 * Set to true by openConnection once the socket delivers data; connect waits until it turns
	 * true, and getScreenImage only waits for frames while it is true.
	 */
	boolean connected = false;
	/**
	 * Scaled point and time recorded by onTouchBegin in full-control mode; releaseTouch compares
	 * the release point and elapsed time against them to choose a tap, a press or a swipe.
	 */
	int lastTouchX;
	int lastTouchY;
	long lastTouchTime;

	/**
	 * When true and not in the background, launchApplication sends OpenApplication on the open
	 * socket; when false, requestInstrumentationVersion asks over HTTP first and launchApplication
	 * reopens the socket after launching.
	 */
	boolean appLaunched = false;
	long appChangeTime = -1L;
	boolean restarting = false;
	DeviceInfo deviceInfo = null;
	/**
	 * dump() waits on this injector's monitor until dumpReady is true and then clears it;
	 * dumpResult is what dump() returns on the socket path.
	 */
	boolean dumpReady = false;
	String dumpResult = null;
	/**
	 * queryOrientation sets orientationRequested before sending GetOrientation, then waits for
	 * orientationReady and clears it when it sees true.
	 */
	boolean orientationRequested = false;
	boolean orientationReady = false;
	/**
	 * Degrees as reported by the device or derived from the frame size; updateLandscapeState
	 * treats 90 and 270 as landscape.
	 */
	int orientation = 0;
	com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxBridge = null;
	/**
	 * Also returned by getPriority. It starts at Integer.MAX_VALUE, so the getPriority() > 360 and
	 * > 340 checks and the > 422 check in waitForAppLaunch all pass until
	 * requestInstrumentationVersion stores a real value.
	 */
	int instrumentationVersion = Integer.MAX_VALUE;
	/**
	 * -1 means no answer yet; launchApplication resets it before each OpenApplication and
	 * waitForAppLaunch accepts only the value 1.
	 */
	AtomicInteger launchResult = new AtomicInteger(-1);
	Number[] touchMonitorData = new Number[2];
	/**
	 * readMonitorData replaces this semaphore before each request and returns a copy of both
	 * touchMonitorData values only if one permit arrives within 10 s.
	 */
	Semaphore monitorSemaphore = new Semaphore(0);
	/**
	 * storeFrame sets it on every frame; getScreenImage clears it after handing a frame out, so a
	 * background caller waits for the next frame.
	 */
	private AtomicBoolean frameReady = new AtomicBoolean(false);
	/**
	 * connect stops and joins the previous reader before starting a new one; a null, dead or
	 * stopped reader makes reconnectIfNeeded call connect.
	 */
	InstrumentationReader instrumentationThread = null;
	ConnectionWatchdog monitorThread = null;
	AtomicInteger callCounter = new AtomicInteger(0);
	byte[] pendingBytes = null;

	int[] buffer = new int[28];
	/**
	 * Incremented once per stored frame and passed in every DeviceFrame, so consumers can tell
	 * successive frames apart.
	 */
	protected int imageIndex = 0;

	/**
	 * Set by handleFrame on each frame and cleared by closeSocketForAppChange and close;
	 * waitForOpen polls it.
	 */
	private boolean socketOpen = false;
	/**
	 * Set at the end of close(); connect then throws IllegalStateException, so an injector cannot
	 * be reconnected.
	 */
	boolean closed;
	/**
	 * Together with appLaunched, makes launchApplication refuse to send OpenApplication.
	 */
	boolean inBackground = false;
	protected IosAgentListener deviceSession;
	/**
	 * Guards creation and teardown of screenshotSupplier in getScreenshotSupplier and
	 * closeScreenshotSupplier; the monitor is reentrant, so getScreenshotSupplier can call
	 * closeScreenshotSupplier while holding it.
	 */
	private final Object monitorLock = new Object();
	/**
	 * When true, the touch and key paths use UI automation and ensureInstrumentation always
	 * returns false.
	 */
	private boolean fullControlMode;
	boolean captureEnabled;
	/**
	 * While true, getIn and getOut sleep in one-second steps instead of returning the current
	 * stream; volatile so those loops see a change made by another thread.
	 */
	volatile boolean reconnecting = false;
	boolean reflectionDebug = false;
	/**
	 * Passed to IosUiAutomation.createAutomation; connect sets it to true after its first
	 * verifyUiAutomation attempt, whether that attempt succeeds or throws.
	 */
	private boolean recoveryEnabled;
	/**
	 * Fair lock plus counter that let only one of several threads calling connect at the same time
	 * do the work; see connect.
	 */
	private ReentrantLock connectLock = new ReentrantLock(true);
	private AtomicLong connectGeneration = new AtomicLong(1);

	/**
	 * Created lazily and recreated by getUiAutomation when missing or not alive; close and
	 * forceHomeButton close it.
	 */
	protected com.torlelin.device.ios.xcautomation.IosDevice uiAutomation;
	protected boolean landscape = false;
	/**
	 * Size in pixels of the last stored frame, zero until the first one; getScreenType maps these
	 * pairs to a model and getPreferredSize reports them.
	 */
	protected int screenWidth = 0;
	protected int screenHight = 0;
	/**
	 * Frame source used when the device streams screenshots instead of sending them over the
	 * instrumentation socket; use getScreenshotSupplier, which rebuilds it when it stops running.
	 */
	protected ImageReader2 screenshotSupplier;
	/**
	 * Newest full frame; diff frames are XOR-ed into this same image object in place by
	 * storeFrame.
	 */
	protected volatile BufferedImage lastImage = null;

	/**
	 * Reads two bytes as an unsigned 16-bit little-endian value. For example, bytes {0x34, 0x12}
	 * at the given offset give 0x1234, which is 4660. The caller must ensure that offset + 1 is inside the
	 * array.
	 */
	public static int readLittleEndianShort(byte[] bytes, int offset) {
		return 0 + (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8);
	}

	/**
	 * Splits an int into four bytes, most significant first; for example 500 (0x000001F4) gives
	 * {0x00, 0x00, 0x01, 0xF4}. sendMessage writes parameters in reverse, so the value reaches the
	 * wire little-endian.
	 */
	public static byte[] toBigEndianBytes(int val) {
		byte[] b = new byte[4];

		b[0] = (byte) (val >>> 24);
		b[1] = (byte) (val >>> 16);
		b[2] = (byte) (val >>> 8);
		b[3] = (byte) val;

		return b;
	}

	/**
	 * Combines buffer[offset..offset+3] as a little-endian int. Each element must already be in the range
	 * 0..255, or its sign bits spill into the higher bytes. For example, {4, 3, 2, 1} gives
	 * 0x01020304.
	 */
	protected static int readLittleEndianInt(int[] buffer, int offset) {
		return (buffer[offset + 3] << 24) + (buffer[offset + 2] << 16) + (buffer[offset + 1] << 8) + buffer[offset];
	}

	/**
	 * Only stores the session, device and mode flags; no socket, reader or automation is opened
	 * until init or connect runs.
	 */
	public IosInjector(DeviceInfo deviceInfo, IosAgentListener deviceSession, boolean fullControlMode, boolean captureEnabled,
			boolean recoveryEnabled) {
		screenType = IPhoneModel.UNKNOWN;
		this.deviceSession = deviceSession;
		this.deviceInfo = deviceInfo;
		this.fullControlMode = fullControlMode;
		this.captureEnabled = captureEnabled;
		this.recoveryEnabled = recoveryEnabled;
	}

	public String getHost() {
		return deviceInfo.getHost();
	}

	@Override
	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Initialize the connection to the instrumentation Waits for the
	 * initialization to finish for at most the given time
	 *
	 * @param timeout
	 *            The amount of time to wait, in milliseconds
	 */
	public void init(long timeout) {
		// Same as connect with the UI automation check enabled; reconnectIfNeeded calls connect
		// with it disabled instead.
		connect(timeout, true);
	}

	/**
	 * Initialize the connection to the instrumentation Waits for the
	 * initialization to finish for at most the given time
	 *
	 * @param timeout
	 *            The amount of time to wait, in milliseconds
	 */
	@SneakyThrows
	public void connect(long timeout, boolean shouldInitUiAUtomation) {

		// The generation is read before waiting for the lock. If another thread finished a connect
		// meanwhile, the counter has moved on and this call returns without reconnecting. Example:
		// A and B both read 1; A locks, moves the counter to 2 and connects; B then locks, gets 2,
		// not 1, and returns.
		long generation = connectGeneration.get();
		connectLock.lock();

		if (connectGeneration.getAndIncrement() != generation) {
			connectLock.unlock();
			return; // already connected from another thread, don't try to do
					// it again
		}

		try {
			// close() sets closed, and connect refuses to run after that.
			if (closed) {
				throw new IllegalStateException("This injector was already closed.");
			}

			// The old reader is stopped and joined before a new one is created, so the old and new
			// readers never run at the same time.
			if (instrumentationThread != null) {
				instrumentationThread.stop = true;
				instrumentationThread.join();
			}

			try {
				// lets the IOException thrown undeclared by the calls below be caught
				if (false) {
					throw (IOException) null;
				}
				// The finally block sets recoveryEnabled even when verifyUiAutomation throws, so
				// later createAutomation calls receive true.
				try {
					if (shouldInitUiAUtomation)
						verifyUiAutomation();
				} finally {
					recoveryEnabled = true;
				}

				// init runs before start; an IOException from these calls goes to the catch below,
				// which decides whether to continue without instrumentation.
				instrumentationThread = new InstrumentationReader(this);
				instrumentationThread.init();
				instrumentationThread.start();
				// After a successful start, a supplier that exists but no longer runs is discarded
				// so getScreenshotSupplier builds a fresh one on next use.
				if (screenshotSupplier != null && !screenshotSupplier.isRunning()) {
					closeScreenshotSupplier();
				}
			} catch (IOException e) {
				// legacy or failed to connect for some other reason
				instrumentationThread = null;
				// The session continues without the socket only in full-control mode with
				// non-instrumented dump support, and only if a screenshot supplier can be started
				// (getScreenshotSupplier creates one if needed); otherwise the original
				// IOException is rethrown.
				if (fullControlMode && deviceSession.supportsNonInstrumentedDump()) {
					_log.info("trying to run with no Instrumentation Client");
					if (getScreenshotSupplier().isRunning()) {
						closeSocket("trying to run with no Instrumentation Client", true);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
			// Polls every 2 s, so the wait can run up to one sleep past the timeout: with 3000 it
			// may last about 4 s. It ends early once connected is true.
			long start = System.currentTimeMillis();
			while (!connected && System.currentTimeMillis() - start <= timeout) {
				ThreadWaits.sleep(2000);
			}

			// The watchdog runs for instrumented sessions and for any session below iOS 9; a
			// non-instrumented iOS 9+ session gets none.
			if (!deviceSession.isNonInstrumented() || !deviceSession.isVersionAtLeast(9.0)) {
				monitorThread = new ConnectionWatchdog(this);
				monitorThread.start();
			}
			loadReflectionDebugSetting();
		} finally {
			// The lock is released on every path, including exceptions from verifyUiAutomation and
			// the rethrown IOException.
			connectLock.unlock();
		}
	}

	/**
	 * Clears the listener, closes the supplier and nulls the field under monitorLock, so
	 * getScreenshotSupplier, which takes the same lock, never runs in the middle of this teardown.
	 */
	private void closeScreenshotSupplier() {
		synchronized (monitorLock) {
			if (screenshotSupplier != null) {
				screenshotSupplier.setListener(null);
				screenshotSupplier.close();
				screenshotSupplier = null;
			}
		}
	}

	/**
	 * The automation check runs only in full-control mode when the current automation is not
	 * alive; getUiAutomation creates it on demand. A recovery exception passes through, a missing
	 * provisioning profile closes the injector and becomes a user-input error, and any other
	 * failure closes the injector and throws a device-interaction error.
	 */
	private void verifyUiAutomation() {
		if (fullControlMode && !isUiAutomationAlive()) {
			boolean ok = false;
			String errorMessage = null;
			try {
				com.torlelin.device.ios.xcautomation.IosDevice uiAutomation = getUiAutomation();
				if (uiAutomation != null && uiAutomation.isAlive()) {
					ok = true;
				}
			} catch (DeviceNeedsRecoveryException e) {
				throw e;
			} catch (NoWildcardAndNonPrefixedProfileAvailable e) {
				close();
				DeviceOpenProgress.reportStatus(deviceSession, "\t3.4.6 UI Automation is Enabled", "Failure", e.getMessage());
				throw new InternalException(e, "Failed to create non-instrumented connection.",
						InternalException.USER_INPUT_ERROR);
			} catch (Exception e) {
				// Other failures are only recorded here; the message, plus the cause's message
				// when it is not empty, becomes part of the error thrown below.
				_log.error("Could not connection to ui automation - will close the injector.", e);
				errorMessage = e.getMessage();
				if (e.getCause() != null && !Strings.isNullOrEmpty(e.getCause().getMessage())) {
					errorMessage += "\nReason: " + e.getCause().getMessage();
				}
			}
			if (!ok) {
				DeviceOpenProgress.reportStep(deviceSession, "\t3.4.6 UI Automation is Enabled");
				close();
				String msg = "Could not support non-instrumented mode.\n" + (errorMessage == null ? "" : errorMessage + ". ");
				// Hints and the failure status are added only when the session reports iOS 8 or
				// later: a provisioning hint from 9.0, the settings checklist for 8.x. Below 8 the
				// thrown message carries no hint.
				if (deviceSession != null && deviceSession.isVersionAtLeast(8.0)) {
					if (deviceSession.isVersionAtLeast(9.0)) {
						msg += buildProvisionProfileHint();
					} else {
						msg += "1. Make sure UIAutomation is enabled on the device under:   settings->Developer->UiAutomation switch.\n" + "2. make sure that there aren't any   pop-ups on the device\n" + "3. make sure you are not using custom keyboard";
					}
					DeviceOpenProgress.reportStatus(deviceSession, "\t3.4.6 UI Automation is Enabled", "Failure", msg);
				}
				throw new InternalException(null, msg, InternalException.DEVICE_INTERACTION);
			} else {
				// On success the landscape flag is read from automation before the success status
				// is reported.
				readOrientationFromAutomation();
				DeviceOpenProgress.reportStatus(deviceSession, "\t3.4.6 UI Automation is Enabled", "Success");
			}
		}
		// This runs in every mode, even when no automation check was needed; a failure to start
		// the supplier is only logged so connect can continue.
		try {
			// after connecting, try to start Screenshot supplier
			getScreenshotSupplier();
		} catch (Exception e) {
			_log.warn("Could not eagerly start screenshot supplier.", e);
		}
	}

	/**
	 * Only the first account is consulted. No account, or auto-trust off, gives the plain profile
	 * message; with auto-trust on, an existing profile for that account gives only the trust hint
	 * and a missing one gives both; any exception falls back to the plain message.
	 */
	private String buildProvisionProfileHint() {
		String msg = "\nPlease verify there is a valid provision profile for the device.";
		boolean autoTrust = ProvisioningProfiles.getInstance().getAccountManager().isAutoTrust();
		List<AppleAccount> listApples = ProvisioningProfiles.getInstance().getAccountManager().getAccounts();
		if (listApples.size() > 0) {
			AppleAccount appleAccount = listApples.get(0);
			try {
				if (!autoTrust) {
					return msg;
				}
				String trustHint = "\nMake sure the appleId profile is trusted ( on the device go to Settings->General->Device Management->" + appleAccount.getAppleId() + ")";
				if (ProvisioningProfiles.getInstance().getAccountManager().getProfileFor(appleAccount) != null) {
					return trustHint;
				}
				return msg + " \n and " + trustHint;
			} catch (Exception e) {
				return msg;
			}
		}
		return msg;
	}

	private boolean isUiAutomationAlive() {
		return uiAutomation != null && uiAutomation.isAlive();
	}

	/**
	 * Only a non-null property changes reflectionDebug; parseBoolean maps anything other than a
	 * case-insensitive "true" to false.
	 */
	private void loadReflectionDebugSetting() {
		String val = AppConfiguration.getInstance().getProperty("ios.reflection.debug");
		if (val != null) {
			reflectionDebug = Boolean.parseBoolean(val);
		}
	}

	/**
	 * Closes the bridges for the transformed UI and OLD_UI ports on the device host; without a
	 * bridge it does nothing.
	 */
	public void registerUsbmuxPorts() {
		if (usbmuxBridge != null) {
			usbmuxBridge.closeBridge(transform(Port.UI), deviceInfo.getHost());
			usbmuxBridge.closeBridge(transform(Port.OLD_UI), deviceInfo.getHost());
		}
	}

	/**
	 * Wire format: the type byte and three zero bytes, then the parameter length as 4 bytes
	 * little-endian, then the parameter bytes in reverse order. A null stream drops the message,
	 * with a warning only when no screenshot supplier is running.
	 */
	@SneakyThrows
	public final void sendMessage(final MessageType type, final byte[] param, boolean flush, OutputStream out) {
		// markActivity runs before the stream check, so it is called even when the message is
		// dropped.
		markActivity();
		byte[] temp = new byte[4];
		temp[0] = (byte) type.getValue();
		temp[1] = 0;
		temp[2] = 0;
		temp[3] = 0;
		if (out == null) {
			if (!isScreenshotSupplierRunning())
				Log4jConfigurator.getLogger(IosInjector.class).warn("Connection was not init: " + type.name());
			return;
		}
		out.write(temp);
		// An empty or null parameter still writes a zero length, so the reader always gets the
		// full 8-byte header.
		if (param == null || param.length == 0) {
			out.write(new byte[] { 0, 0, 0, 0 });
		} else {
			// Length 8 is written as {8, 0, 0, 0}. The loop then writes param from its last byte
			// to its first, which turns the big-endian values built by toBigEndianBytes into
			// little-endian.
			out.write(new byte[] { (byte) param.length, (byte) (param.length >>> 8), (byte) (param.length >>> 16), (byte) (param.length >>> 24) });
			for (int i = param.length - 1; i >= 0; i--) {
				out.write(param[i]);
			}
		}
		if (flush) {
			out.flush();
		}
	}

	/**
	 * The parameter {0, 0, 0, mode} is written reversed, so the device receives mode as a 4-byte
	 * little-endian int; openConnection sends 2 by default and 3 when ios.use.uikit.api is true.
	 */
	public final void setCaptureMode(int mode, OutputStream out) {
		sendMessage(MessageType.SetCaptureMode, new byte[] { 0, 0, 0, (byte) mode }, true, out);
	}

	public final void sendQuality(int quality, OutputStream out) {
		// Only 1..100 is accepted; anything else throws before any byte is written.
		if (quality < 1 || quality > 100) {
			throw new IllegalStateException();
		}

		sendMessage(MessageType.SetQuality, new byte[] { 0, 0, 0, (byte) quality }, true, out);
	}

	/**
	 * Sends quality on the instrumentation socket, while setImageQuality below configures the
	 * screenshot supplier instead, creating one if none runs.
	 */
	public final void setQuality(final int quality) {
		sendQuality(quality, getOut());
	}

	public final void setImageQuality(final int quality) {
		getScreenshotSupplier().setImageQuality(quality);
	}

	/**
	 * Example: rate 500 is built as {0x00, 0x00, 0x01, 0xF4} and written as F4 01 00 00.
	 */
	public final void sendFrameRate(int rate, OutputStream out) {
		sendMessage(MessageType.SetFrameRate, toBigEndianBytes(rate), true, out);
	}

	@Override
	public void sendKey(final int keyCode) {
		// The super call runs first in every case. Outside full-control mode the key code goes as
		// a KeySend message (4-byte little-endian); in full-control mode the code is cast to a
		// char and typed as a one-character string.
		super.sendKey(keyCode);

		if (!isFullControlMode()) {
			sendMessage(MessageType.KeySend, toBigEndianBytes(keyCode), true, getOut());
		} else if (fullControlMode) {
			getUiAutomation().type(String.format("%c", (char) keyCode));
		} else {
			_log.error("No out stream and version is 6.x");
		}
	}

	/**
	 * A positive delay sends one character at a time through sendKey with a pause after each, in
	 * either mode. With no delay, full-control mode types the whole string in one automation call
	 * and other modes send each character through sendKey without pausing.
	 */
	public void typeString(String str, long delay) {
		markActivity();
		if (delay > 0) {
			char[] cc = str.toCharArray();

			for (int i = 0; i < cc.length; i++) {
				sendKey(cc[i]);
				ThreadWaits.sleep(delay);
			}
		} else {
			if (isFullControlMode()) {
				getUiAutomation().type(str);
			} else if (!isFullControlMode()) {
				char cc[] = str.toCharArray();
				for (int i = 0; i < cc.length; i++) {
					sendKey(cc[i]);
				}
			} else {
				_log.error("No out stream and version is 6.x");
			}
		}
	}

	@Override
	public void pressHome() {

		super.pressHome();
		// When a screenshot supplier is running, or instrumentation is not required, there is no
		// separate home-down event. Home is simulated as a whole press in releaseHome instead.
		if (isScreenshotSupplierRunning() || deviceSession.supportsNonInstrumentedDump()) {
			throw new UnsupportedOperationException("Low level homedown button event is not supported for this platform");
		}

		sendMessage(MessageType.HomeDown, null, true, getOut());
	}

	@Override
	public void releaseHome() {
		super.releaseHome();
		// In that case releaseHome carries the whole home press: full-control mode simulates it
		// through automation and other modes only log. Otherwise it sends the HomeUp half of the
		// pair started by pressHome.
		if (isScreenshotSupplierRunning() || deviceSession.supportsNonInstrumentedDump()) {
			if (fullControlMode) {
				simulateHomeButton();
			} else {
				_log.error("No out stream and non-instrumented mode not enabled");
			}
		} else {
			sendMessage(MessageType.HomeUp, null, true, getOut());
		}
	}

	@Override
	public void pressLock() {
		// Lock is always sent over the socket, with no automation path; with no stream,
		// sendMessage drops it.
		super.pressLock();
		sendMessage(MessageType.LockDown, null, true, getOut());
	}

	@Override
	public void releaseLock() {
		super.releaseLock();
		sendMessage(MessageType.LockUp, null, true, getOut());
	}

	/**
	 * On the socket path the point is sent at once, as a force touch with pressure 400 when the
	 * session supports it. In full-control mode nothing is sent: the scaled point and time are
	 * kept, and releaseTouch decides later which gesture to perform.
	 */
	@Override
	public void onTouchBegin(int x, int y) {
		super.onTouchBegin(x, y);
		if (ensureInstrumentation()) { // instrumentation version
			if (deviceSession.supportsForceTouch()) {
				forceTouchBegin(x, y, 400);
			} else {
				// From iOS 9 the point first goes through toDevicePoint; below 9 it is sent as
				// given, without screenType scaling.
				if (deviceSession.isVersionAtLeast(9.0)) {
					Point devicePosition = toDevicePoint(new Point(x, y));
					x = devicePosition.x;
					y = devicePosition.y;
				}
				sendPoint(MessageType.TouchBegin, x, y, true);
			}
		} else if (fullControlMode) { // uiautomation version
			Point corrected = new Point(x, y);
			IPhoneModel type = getScreenType();
			lastTouchX = type.toScaledX(landscape, corrected.x);
			lastTouchY = type.toScaledY(landscape, corrected.y);
			lastTouchTime = System.currentTimeMillis();
		}
	}

	/**
	 * Scales with the stored screenType and always sends over the socket, without
	 * ensureInstrumentation or the iOS 9 step used by onTouchBegin.
	 */
	public void touchDown(int x, int y) {
		_log.debug("Will perform touchDown via Instrumentation at point(" + x + ", " + y + ")");
		sendPoint(MessageType.TouchBegin, screenType.toScaledX(landscape, x), screenType.toScaledY(landscape, y), true);
	}

	/**
	 * Like touchDown, this and touchUp send over the socket in every mode; the super call keeps
	 * the base class's touch tracking in step.
	 */
	public void touchMove(int x, int y) {
		super.onTouchMove(x, y);
		_log.debug("Will perform touchMove to point: (" + x + ", " + y + ") via Instrumentation");
		sendPoint(MessageType.TouchMove, screenType.toScaledX(landscape, x), screenType.toScaledY(landscape, y), true);
	}

	public void touchUp(int x, int y) {
		super.onTouchEnd(x, y);
		_log.debug("Will perform touchUp via Instrumentation at point(" + x + ", " + y + ")");
		sendPoint(MessageType.TouchEnd, screenType.toScaledX(landscape, x), screenType.toScaledY(landscape, y), true);
	}

	/**
	 * Applies only the iOS 9 toDevicePoint step, unlike forceTouchMove, which also scales with
	 * screenType.
	 */
	public void forceTouchBegin(int x, int y, int pressure) {
		markActivity();
		Point devicePosition = new Point(x, y);
		if (deviceSession.isVersionAtLeast(9.0)) {
			devicePosition = toDevicePoint(devicePosition);
			x = devicePosition.x;
			y = devicePosition.y;
		}
		sendPointWithForce(MessageType.ForceTouchBegin, x, y, pressure, true);
	}

	/**
	 * Treats every UI release as a long click, so in full-control mode a hold over 400 ms becomes
	 * a press for the measured duration and the 100 ms time is not used.
	 */
	@Override
	public void onTouchEnd(int x, int y) {
		releaseTouch(x, y, true, 100);
	}

	/**
	 * The full-control decision is made against the point stored by onTouchBegin. If the point is
	 * the same and more than 400 ms have passed, it is a press. If it is the same within 400 ms,
	 * it is a tap. If it differs, it is a swipe from the stored point.
	 */
	public void releaseTouch(int x, int y, boolean isLongClick, int time) {
		super.onTouchEnd(x, y);
		// Scaled with the stored screenType for the socket path; the full-control branch
		// recomputes them from getScreenType(), which follows the current frame size.
		int converX = screenType.toScaledX(landscape, x);
		int converY = screenType.toScaledY(landscape, y);
		if (ensureInstrumentation()) { // instrumentation version
			if (deviceSession.isVersionAtLeast(9.0)) {
				Point corrected = new Point(x, y);
				corrected = toDevicePoint(corrected);
				converX = screenType.toScaledX(landscape, corrected.x);
				converY = screenType.toScaledY(landscape, corrected.y);
			}
			sendPoint(MessageType.TouchEnd, converX, converY, true);
		} else if (fullControlMode) { // uiautomation version
			Point corrected = new Point(x, y);
			IPhoneModel type = getScreenType();
			converX = type.toScaledX(landscape, corrected.x);
			converY = type.toScaledY(landscape, corrected.y);
			// Elapsed time since onTouchBegin; it chooses between tap and press, and for a swipe
			// it becomes the swipe duration.
			long duration = System.currentTimeMillis() - lastTouchTime;
			if (converX == lastTouchX && converY == lastTouchY) {
				if (duration > 400) {
					// Long clicks press for the measured duration. Otherwise the press lasts time
					// minus 400 ms with 100 ms as the floor: time 1000 gives 600, time 300 gives
					// 100.
					if (isLongClick) {
						getUiAutomation().pressAt(converX, converY, duration);
					} else {
						if ((time - 400) < 0) {
							getUiAutomation().pressAt(converX, converY, 100);
						} else {
							getUiAutomation().pressAt(converX, converY, time - 400);
						}
					}
				} else {
					// Held 400 ms or less at the same point, so it is sent as a tap, with the
					// landscape flag.
					getUiAutomation().tapAt(converX, converY, landscape);
				}
			} else {
				// convert x to [1, screenwidth-1]
				if (converX < 1) {
					converX = 1;
				} else if (converX > type.toScaledX(landscape, landscape ? getScreenHeight() : getScreenWidth())) {
					converX = type.toScaledX(landscape, landscape ? getScreenHeight() : getScreenWidth()) - 1;
				}
				// convert y to [1, screenheight-1]
				if (converY < 1) {
					converY = 1;
				} else if (converY > type.toScaledY(landscape, landscape ? getScreenWidth() : getScreenHeight())) {
					converY = type.toScaledY(landscape, landscape ? getScreenWidth() : getScreenHeight()) - 1;
				}
				// The swipe starts from the point stored at touch begin, not from wherever the
				// caller began.
				getUiAutomation().swipe(lastTouchX, lastTouchY, converX, converY, duration, landscape, 0);
			}
		}
	}

	/**
	 * Holds between begin and release for the given time on the socket path and for 401 ms
	 * otherwise. In full-control mode that delay makes releaseTouch see more than 400 ms at the
	 * same point, so with isLongClick false the result is a press of time minus 400 (floor 100):
	 * time 1000 gives 600 ms.
	 */
	public void tap(int x, int y, boolean isLongClick, int time) {
		try {
			// lets the IOException thrown undeclared by the call below be caught
			if (false) {
				throw (IOException) null;
			}
			onTouchBegin(x, y);
		} catch (IOException e) {
			_log.error("TouchBegin failed in Injector class");
		}
		if (ensureInstrumentation()) {
			ThreadWaits.sleep(time);
		} else {
			ThreadWaits.sleep(401);
		}
		try {
			// lets the IOException thrown undeclared by the call below be caught
			if (false) {
				throw (IOException) null;
			}
			releaseTouch(x, y, false, time);
		} catch (IOException e) {
			_log.error("TouchEnd failed in Injector class");
		}
	}

	/**
	 * Sends TouchEnd over the socket in every mode, without ensureInstrumentation; on iOS 9+ the
	 * point goes through toDevicePoint before scaling.
	 */
	public void touchEndAt(int x, int y) {
		markActivity();
		int converX = screenType.toScaledX(landscape, x);
		int converY = screenType.toScaledY(landscape, y);
		if (deviceSession.isVersionAtLeast(9.0)) {
			Point corrected = new Point(x, y);
			corrected = toDevicePoint(corrected);
			converX = screenType.toScaledX(landscape, corrected.x);
			converY = screenType.toScaledY(landscape, corrected.y);
		}
		sendPoint(MessageType.TouchEnd, converX, converY, true);
	}

	/**
	 * Does nothing outside full-control mode. Both points are scaled with the model from the
	 * current frame size; steps is passed through to automation.
	 */
	public void swipe(final int startX, final int startY, final int endX, final int endY, long duration, int steps) {
		if (fullControlMode) {
			markActivity();
			IPhoneModel type = getScreenType();
			int converStartX = type.toScaledX(landscape, startX);
			int converStartY = type.toScaledY(landscape, startY);
			int converEndX = type.toScaledX(landscape, endX);
			int converEndY = type.toScaledY(landscape, endY);
			getUiAutomation().swipe(converStartX, converStartY, converEndX, converEndY, duration, landscape, steps);
		}
	}

	@Override
	public void onClick(int x, int y) {
		// Plain tap: no delays, and tapAt rather than tapAtWithDelay.
		clickAt(x, y, 0, 100, 100, false);
	}

	public void click(int x, int y, int after, int before, int hold) {
		clickAt(x, y, after, before, hold, true);
	}

	/**
	 * On the socket path begin is written without flush and end with flush, so both messages leave
	 * together. The full-control path passes the scaled values through toScaledX and toScaledY
	 * again with landscape false, then uses tapAtWithDelay for click() and tapAt for onClick().
	 */
	private void clickAt(int x, int y, int after, int before, int hold, boolean multiClick) {
		super.onClick(x, y);
		_log.debug("Click on x: " + x + ", y: " + y + ", xr: " + screenType.getScaleX(landscape) + ", xy: " + screenType.getScaleY(landscape));
		int converX = screenType.toScaledX(landscape, x);
		int converY = screenType.toScaledY(landscape, y);
		if (ensureInstrumentation()) { // instrumentation version
			if (deviceSession.isVersionAtLeast(9.0)) {
				Point corrected = new Point(x, y);
				corrected = toDevicePoint(corrected);
				converX = screenType.toScaledX(landscape, corrected.x);
				converY = screenType.toScaledY(landscape, corrected.y);
			}
			sendPoint(MessageType.TouchBegin, converX, converY, false);
			sendPoint(MessageType.TouchEnd, converX, converY, true);
		} else if (fullControlMode) {
			IPhoneModel type = getScreenType();
			converX = type.toScaledX(false, converX);
			converY = type.toScaledY(false, converY);
			if (multiClick) {
				getUiAutomation().tapAtWithDelay(converX, converY, landscape, after, before, hold);
			} else {
				getUiAutomation().tapAt(converX, converY, landscape);
			}
		}
	}

	/**
	 * The caller's Point objects are overwritten with scaled coordinates, so they cannot be reused
	 * as unscaled input afterwards. The duration is fixed at 1500; outside full-control mode it
	 * throws.
	 */
	public void pinchLegacyOrDrag(boolean isPinch, Point initialPoint, Point finalPoint) {
		markActivity();
		if (fullControlMode) {
			IPhoneModel type = getScreenType();
			initialPoint.x = type.toScaledX(landscape, initialPoint.x);
			initialPoint.y = type.toScaledY(landscape, initialPoint.y);
			finalPoint.x = type.toScaledX(landscape, finalPoint.x);
			finalPoint.y = type.toScaledY(landscape, finalPoint.y);
			getUiAutomation().pinchLegacy(isPinch, initialPoint, finalPoint, 1500, landscape);
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Null points are rejected before any scaling; like pinchLegacyOrDrag, it scales the four
	 * caller points in place.
	 */
	public void pinch(Point point1, Point point2, Point point3, Point point4, long duration) {
		markActivity();
		if (fullControlMode) {
			if (point1 == null || point2 == null || point3 == null || point4 == null) {
				throw new InternalException(null, "Could not parse null point", InternalException.INTERNAL_ERROR);
			}
			IPhoneModel type = getScreenType();
			point1.x = type.toScaledX(landscape, point1.x);
			point1.y = type.toScaledY(landscape, point1.y);
			point2.x = type.toScaledX(landscape, point2.x);
			point2.y = type.toScaledY(landscape, point2.y);
			point3.x = type.toScaledX(landscape, point3.x);
			point3.y = type.toScaledY(landscape, point3.y);
			point4.x = type.toScaledX(landscape, point4.x);
			point4.y = type.toScaledY(landscape, point4.y);
			getUiAutomation().pinch(point1, point2, point3, point4, duration);
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode", InternalException.DEVICE_INTERACTION);
		}
	}

	public void shake() {
		markActivity();
		if (fullControlMode) {
			getUiAutomation().shake();
		} else {
			throw new InternalException(null, "This operation supported only in non-instrumented mode", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * In full-control mode moves are ignored, because releaseTouch builds a swipe from the stored
	 * begin point and the release point. Without a stream, ensureInstrumentation schedules a
	 * connection attempt and this move is lost.
	 */
	@Override
	public void onTouchMove(int x, int y) {
		if (ensureInstrumentation()) {
			super.onTouchMove(x, y);
			if (deviceSession.supportsForceTouch()) {
				forceTouchMove(x, y, 400);
			} else {
				if (deviceSession.isVersionAtLeast(9.0)) {
					Point devicePosition = toDevicePoint(new Point(x, y));
					x = devicePosition.x;
					y = devicePosition.y;
				}
				sendPoint(MessageType.TouchMove, screenType.toScaledX(landscape, x), screenType.toScaledY(landscape, y), true);
			}
		} else {
			_log.trace("Cannot connect to instrumentation client");
		}
	}

	/**
	 * Applies the iOS 9 toDevicePoint step and then screenType scaling before sending pressure
	 * with the point.
	 */
	public void forceTouchMove(int x, int y, int pressure) {
		markActivity();
		Point devicePosition = new Point(x, y);
		if (deviceSession.isVersionAtLeast(9.0)) {
			devicePosition = toDevicePoint(devicePosition);
			x = devicePosition.x;
			y = devicePosition.y;
		}
		sendPointWithForce(MessageType.ForceTouchMove, screenType.toScaledX(landscape, x), screenType.toScaledY(landscape, y), pressure, true);
	}

	/**
	 * Each coordinate is converted to a float and sent as its raw bits. With sendMessage's
	 * reversed write the wire order is x then y, each little-endian: x = 100 is 100.0f =
	 * 0x42C80000, sent as 00 00 C8 42.
	 */
	public void sendPoint(MessageType type, int x, int y, boolean flush) {
		int tempX = Float.floatToRawIntBits(x);
		int tempY = Float.floatToRawIntBits(y);
		byte value[] = toBigEndianBytes(tempX);
		byte value2[] = toBigEndianBytes(tempY);
		sendMessage(type, new byte[] { value2[0], value2[1], value2[2], value2[3], value[0], value[1], value[2], value[3] }, flush, getOut());
	}

	/**
	 * The parameter is built as pressure, y, x; reversed on the wire it becomes x, y, pressure,
	 * each a little-endian float, 12 bytes in all.
	 */
	public void sendPointWithForce(MessageType type, int x, int y, int pressure, boolean flush) {
		int tempX = Float.floatToRawIntBits(x);
		int tempY = Float.floatToRawIntBits(y);
		int tempP = Float.floatToRawIntBits(pressure);
		byte value[] = toBigEndianBytes(tempX);
		byte value2[] = toBigEndianBytes(tempY);
		byte value3[] = toBigEndianBytes(tempP);
		sendMessage(type, new byte[] { value3[0], value3[1], value3[2], value3[3], value2[0], value2[1], value2[2], value2[3], value[0], value[1], value[2], value[3] }, flush, getOut());
	}

	protected boolean isFullControlMode() {
		return fullControlMode;
	}

	/**
	 * Tries up to three routes. With the app launched, in the foreground and no supplier running,
	 * it sends OpenApplication on the socket and waits. Otherwise, when getPriority() exceeds 360,
	 * it asks over HTTP and requires the UTF-16 reply "ok". If that route was not taken, it sends
	 * OpenApplication directly. Finally, if no app was launched, the socket is closed and it waits
	 * up to 30 s for frames to reopen it.
	 */
	public void launchApplication(String bundle) {
		boolean opened = false;
		if (appLaunched && !inBackground && !isScreenshotSupplierRunning()) {
			launchResult.set(-1);
			sendMessageDirect(MessageType.OpenApplication, bundle.getBytes(), true);
			waitForAppLaunch();
			return;
		}
		if (getPriority() > 360) {
			String ok = null;
			try {
				// Any failure of the request leaves ok null, which the check below turns into
				// LaunchFailException.
				ByteArrayOutputStream buffer = requestCommand("launch", Collections.singletonMap("urlScheme", bundle));
				ok = new String(buffer.toByteArray(), "UTF-16");
			} catch (Exception e) {
			}
			if (!"ok".equalsIgnoreCase(ok)) {
				_log.warn("Failure. Cannot launch application.");
				throw new LaunchFailException("Failure. Cannot launch application " + bundle);
			}
			opened = true;
		}
		if (!opened) {
			if (appLaunched && inBackground) {
				throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
			}
			_log.debug("Sending Open Application Message");
			// Reset so waitForAppLaunch waits for a fresh reply instead of reading an earlier one.
			launchResult.set(-1);
			try {
				// lets the IOException thrown undeclared by the call below be caught
				if (false) {
					throw (IOException) null;
				}
				sendMessageDirect(MessageType.OpenApplication, bundle.getBytes(), true);
			} catch (IOException e) {
				throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
			}
			waitForAppLaunch();
		}
		// closeSocketForAppChange clears socketOpen, and waitForOpen returns once handleFrame sets
		// it again on the next frame; the wait result is not checked.
		if (!appLaunched) {
			closeSocketForAppChange();
			waitForOpen(30000);
		}
	}

	/**
	 * Waits only when instrumentationVersion exceeds 422: it polls every 200 ms for up to 60 s
	 * while an input stream exists, and requires launchResult to end at exactly 1. Any failure,
	 * including its own LaunchFailException, is caught; with getPriority() above 360 it waits 3 s
	 * and probes "version", returning normally if the probe answers and throwing if it fails. With
	 * a lower priority the failure is dropped.
	 */
	private void waitForAppLaunch() {
		long start;
		start = System.currentTimeMillis();
		try {
			if (instrumentationVersion > 422) {
				while (getIn() != null && launchResult.get() < 0 && System.currentTimeMillis() - start < 60000) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// The interrupt flag is restored so callers still see it, and waiting
						// stops.
						Thread.currentThread().interrupt();
						break;
					}
				}
				if (launchResult.get() != 1) {
					throw new LaunchFailException("Failure. Could not launch application.");
				}
			}
		} catch (Exception e) {
			if (getPriority() > 360) {
				try {
					ThreadWaits.sleep(3000);
					if (requestCommand("version", Collections.emptyMap()) != null) {
						ThreadWaits.sleep(1000);
					}
				} catch (Exception exp) {
					throw new LaunchFailException("Failure. Could not launch application.");
				}
			}
		}
	}

	@Override
	public boolean closed() {
		return super.closed() && !isScreenshotSupplierRunning();
	}

	/**
	 * The pause comes before the socket is closed; clearing socketOpen lets waitForOpen detect the
	 * next frame.
	 */
	public void closeSocketForAppChange() {
		ThreadWaits.sleep(2000);
		appChangeTime = -1;
		closeSocket("Closing socket for apps change.", false);
		socketOpen = false;
	}

	/**
	 * For example, 90 or 270 gives landscape and 0 or 180 gives portrait.
	 */
	final void updateLandscapeState() {
		landscape = orientation == 90 || orientation == 270;
		_log.debug("landscape is: " + landscape + ", foundOrientation: " + orientation);
	}

	/**
	 * Sends the exit command; a reply other than "ok" is only logged. If the request throws and a
	 * stream exists, it launches a fixed bundle instead. In every case it then waits up to 3 s for
	 * DeviceUtils.launchAgentPackage to be frontmost and ignores the result.
	 */
	public void closeCurrentApplication() {
		try {
			ByteArrayOutputStream o = requestCommand("exit", Collections.emptyMap());
			String result = new String(o.toByteArray(), "UTF-16");
			if (!"ok".equalsIgnoreCase(result)) {
				_log.warn("Failure. Cannot close current application.");
			}
		} catch (Exception e) {
			if (getOut() != null) {
				launchApplication("experitest");
			} else {
				_log.warn("Failure. Cannot close current application: " + e.getMessage());
			}
		}
		waitForFrontMostApp(3000, DeviceUtils.launchAgentPackage);
	}

	/**
	 * Polls socketOpen every 100 ms; an interrupt is swallowed and polling continues until the
	 * timeout.
	 */
	public boolean waitForOpen(long timeout) {
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= timeout) {
			if (isOpen()) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	public boolean isAppLaunched() {
		return appLaunched;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	/**
	 * Same header as sendMessage, but the parameter bytes are written in their given order, not
	 * reversed, and the stream is fetched from getOut() for each write, which can pause while
	 * reconnecting. launchApplication passes bundle.getBytes(), encoded with the platform default
	 * charset.
	 */
	@SneakyThrows
	public void sendMessageDirect(final MessageType type, final byte[] param, boolean flush) {
		markActivity();
		byte[] temp = new byte[4];

		temp[0] = (byte) type.getValue();
		temp[1] = 0;
		temp[2] = 0;
		temp[3] = 0;
		if (getOut() == null) {
			_log.warn("Connection was not init: " + type.name());
			return;
		}
		getOut().write(temp);
		if (param == null || param.length == 0) {
			temp[0] = temp[1] = temp[2] = temp[3] = 0;
			getOut().write(temp);
		} else {
			temp[0] = (byte) param.length;
			temp[1] = (byte) (param.length >>> 8);
			temp[2] = (byte) (param.length >>> 16);
			temp[3] = (byte) (param.length >>> 24);
			getOut().write(temp);
			getOut().write(param);
		}
		if (flush) {
			getOut().flush();
		}
	}

	public boolean isOpen() {
		return socketOpen;
	}

	/**
	 * Request-reply commands go as GET requests through InstrumentationClient to the transformed
	 * OLD_UI port, through the usbmux bridge when one is set; callers decode the body as UTF-16.
	 */
	protected ByteArrayOutputStream requestCommand(String command, Map<String, String> addtionalArgs) {
		return InstrumentationClient.sendGetRequest(usbmuxBridge, getHost(), command, addtionalArgs, transform(Port.OLD_UI));
	}

	/**
	 * Handshake order: open the socket, enlarge the receive buffer when Platform2.isNotOsx(), set
	 * a 3-minute read timeout, then send capture mode, quality and frame rate from the device
	 * settings. It waits up to 30 × 100 ms = 3 s for the first inbound bytes, and only then sets
	 * connected. Any failure closes the port's bridge and the socket and is rethrown as
	 * IOException with the original cause.
	 */
	@SneakyThrows
	final void openConnection(Port port) {
		try {
			createSocket(port, true);
			if (Platform2.isNotOsx()) {
				setReceiveBufferSize(7373400);
			}
			setSoTimeout(3 * 60 * 1000);
			String useAPI = ProjectManager.getInstance().getCurrentProject().getProperty("ios.use.uikit.api");
			if (useAPI == null || !"true".equalsIgnoreCase(useAPI.trim())) {
				setCaptureMode(2, getOutputStream());
			} else {
				_log.info("Asking for UIKit API for screen capture");
				setCaptureMode(3, getOutputStream());
			}
			int imageRate = DeviceSetting.IMAGE_RATE_IOS.getIntFor(deviceInfo);
			int quality = DeviceSetting.QUALITY_IOS.getIntFor(deviceInfo);
			sendQuality(quality, getOutputStream());
			sendFrameRate(imageRate, getOutputStream());
			boolean dataAvailable = false;
			for (int i = 0; i < 30; i++) {
				if (getInputStream().available() > 0) {
					_log.debug("Identify data in bridge: " + port);
					dataAvailable = true;
					break;
				}
				Thread.sleep(100);
			}
			if (!dataAvailable) {
				_log.debug("No data for bridge: " + port);
				throw new Exception("No data found");
			}
			_log.warn("init iPhone done: " + port.name());
			connected = true;
		} catch (Exception e) {
			if (usbmuxBridge != null) {
				usbmuxBridge.closeBridge(port, getHost());
			}
			closeSocket(e.getMessage(), false);
			throw new IOException("Failed to open connection", e);
		}
	}

	/**
	 * Only the host string "usb" with a bridge set uses the usbmux bridge; any other host opens a
	 * plain TCP socket to the port's number. Bridge errors are rethrown as IOException.
	 */
	private void createSocket(final Port port, boolean fromLocal) throws IOException {
		if ("usb".equals(getHost()) && usbmuxBridge != null) {
			try {
				setSocket(usbmuxBridge.openBridgeSocket(port, fromLocal));
			} catch (Exception e1) {
				throw new IOException(e1.getMessage(), e1);
			}
		} else {
			setSocket(new Socket(getHost(), port.getPort()));
		}
	}

	/**
	 * Order matters: exact iPhone 4, 3 and iPad pairs are tested first, then any side of 1242 or
	 * 1125, then 1536×2048, then a 640 width (or 640 height in landscape), and last the device
	 * model alone. Example: 640×1136 gives IPHONE_6 on iPhone7_2 and IPHONE_4 on other models;
	 * 1125×2436 gives IPHONE_6_PLUS; a size matching nothing on an unlisted model gives UNKNOWN.
	 */
	public IPhoneModel getScreenType() {
		IPhoneModel type = IPhoneModel.UNKNOWN;

		if (screenWidth == 640 && screenHight == 960) {
			type = IPhoneModel.IPHONE_4;
		} else if (screenWidth == 960 && screenHight == 640) {
			type = IPhoneModel.IPHONE_4;
		} else if (screenWidth == 320 && screenHight == 480) {
			type = IPhoneModel.IPHONE_3;
		} else if ((screenWidth == 768 && screenHight == 1024) || (screenWidth == 1024 && screenHight == 768)) {
			if (EnumSet.of(IosDeviceModel.iPad2_1, IosDeviceModel.iPad2_2, IosDeviceModel.iPad2_3, IosDeviceModel.iPad2_4).contains(deviceInfo.getIosDevice())) {
				type = IPhoneModel.IPAD_2;
			} else {
				type = IPhoneModel.IPAD_1;
			}
		} else if (screenWidth == 2048 && screenHight == 1536) {
			type = IPhoneModel.IPAD_3;
		} else if (screenWidth == 1242 || screenHight == 1242 || screenWidth == 1125 || screenHight == 1125) {
			type = IPhoneModel.IPHONE_6_PLUS;
		} else if (screenWidth == 1536 && screenHight == 2048) {
			type = IPhoneModel.IPAD_3;
		} else if (screenWidth == 640 || (isLandscape() && screenHight == 640)) {
			if (EnumSet.of(IosDeviceModel.iPhone7_2, IosDeviceModel.iPhone8_1).contains(deviceInfo.getIosDevice())) {
				type = IPhoneModel.IPHONE_6;
			} else {
				type = IPhoneModel.IPHONE_4;
			}
		} else if (EnumSet.of(IosDeviceModel.iPhone9_1, IosDeviceModel.iPhone9_3).contains(deviceInfo.getIosDevice())) {
			type = IPhoneModel.IPHONE_4;
		} else if (EnumSet.of(IosDeviceModel.iPhone9_2, IosDeviceModel.iPhone9_4).contains(deviceInfo.getIosDevice())) {
			type = IPhoneModel.IPHONE_6_PLUS;
		}
		return type;
	}

	/**
	 * XORs the red, green and blue bytes of rgb2 into rgb and keeps rgb's alpha byte. Example:
	 * 0xFF112233 with 0x00010203 gives 0xFF102030.
	 */
	int blendPixel(int rgb, int rgb2) {
		int pixel = rgb ^ (rgb2 & 0xff);
		pixel ^= (rgb2 & 0xff00);
		pixel ^= (rgb2 & 0xff0000);
		return pixel;
	}

	/**
	 * Supplier frames below iOS 9, or flagged not to rotate, set orientation from size;
	 * deriveOrientationFromSize reads the width and height stored from the previous frame, since
	 * they are updated after it. On iOS 9+ landscape supplier frames are rotated by 270 before
	 * storing. Every frame then updates the stored size and marks the socket open.
	 */
	void handleFrame(boolean diff, BufferedImage screen) {
		if (isScreenshotSupplierRunning()) {
			if (!deviceSession.isVersionAtLeast(9.0) || Boolean.FALSE.equals(ImageProperty.ROTATE_IN_LANDSCAPE.readProperty(screen))) {
				deriveOrientationFromSize();

			} else {
				// for iOS 9 and up - rotate landscape screenshots
				if (landscape) {
					screen = ImageUtils.rotate(screen, Rotation._270);
				}
			}
		}
		screenWidth = screen.getWidth();
		screenHight = screen.getHeight();
		storeFrame(screen, diff);
		socketOpen = true;
	}

	/**
	 * A wider-than-tall size gives landscape with 270, anything else portrait with 90; equal sides
	 * count as portrait.
	 */
	private void deriveOrientationFromSize() {
		if (screenWidth > screenHight) {
			landscape = true;
			orientation = 270;
		} else {
			landscape = false;
			orientation = 90;
		}
	}

	final void requestMonitorApplicationState() {
		sendMessage(MessageType.RequestMonitorApplicationState, null, true, getOut());
	}

	/**
	 * Before an app is launched it first tries the HTTP version command and truncates the number:
	 * "431.7" gives 431. If that fails, or an app is launched, it sends GetVersion on the socket
	 * and returns without waiting for the reply.
	 */
	final synchronized void requestInstrumentationVersion() {
		_log.debug("checking instrumentation version");
		if (!appLaunched) {
			try {
				ByteArrayOutputStream o = requestCommand("version", Collections.emptyMap());
				instrumentationVersion = (int) Double.parseDouble(new String(o.toByteArray(), "UTF-16"));
				_log.debug("found instrumentation version " + instrumentationVersion);
				return;
			} catch (Exception e) {
			}
		}
		sendMessage(MessageType.GetVersion, null, true, getOut());
	}

	/**
	 * A diff frame with no base asks for a full update and is then stored as the base itself,
	 * since the branch below treats it as full. A diff with a base is XOR-ed pixel by pixel over
	 * the base's size, so the diff must be at least that large. A full frame replaces the base
	 * and, while instrumentationVersion is below 1 and no supplier runs, requests the version.
	 */
	private void storeFrame(BufferedImage screen, boolean diff) {
		if (getLastImage() == null && diff) {
			sendMessage(MessageType.RequestScreenUpdate, null, true, getOut());
		}
		if (getLastImage() != null && diff) {
			// a diff frame is XOR-ed into the last image
			for (int y = 0; y < getLastImage().getHeight(); y++) {
				for (int x = 0; x < getLastImage().getWidth(); x++) {
					int pixel = blendPixel(getLastImage().getRGB(x, y), screen.getRGB(x, y));
					getLastImage().setRGB(x, y, pixel);
				}
			}
		} else {
			if (instrumentationVersion < 1 && !isScreenshotSupplierRunning()) {
				requestInstrumentationVersion();
			} else if (instrumentationVersion > Integer.MAX_VALUE) {
				sendMessage(MessageType.RequestDeltaUpdate, null, true, getOut());
			}
			setLastImage(screen);
		}
		// The index goes up on every frame, and frameReady lets one waiting getScreenImage() go ahead.
		imageIndex++;
		frameReady.set(true);
		ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(getLastImage(), imageIndex, deviceSession));
	}

	/**
	 * Outside full-control mode, the HTTP reply is parsed as the new orientation in degrees. In
	 * full-control mode the value 90 means landscape: capture is disabled, orientation becomes 0
	 * on iOS 9+, and it waits for the device to report landscape; any other value enables capture,
	 * sets 90 on iOS 9+ and waits for portrait.
	 */
	public void setOrientation(int value) {
		markActivity();
		if (!isFullControlMode()) {
			try {
				ByteArrayOutputStream o = requestCommand("orientation", Collections.singletonMap("orientation", "" + value));
				double bytes = Double.parseDouble(new String(o.toByteArray(), "UTF-16"));
				orientation = (int) bytes;
				updateLandscapeState();
			} catch (Exception e) {
				_log.error("Cannot execute command.", e);
			}
		} else {
			this.getUiAutomation().setCaptureEnabled(value != 90);
			if (isFullControlIos9Plus()) {
				orientation = value == 90 ? 0 : 90;
			}
			waitForOrientation(value == 90);
		}
	}

	/**
	 * Requires full-control mode and iOS 9 or later; each missing condition throws a user-input
	 * error, and clickVolume applies the same checks.
	 */
	public void pressVolume(boolean isUp) {
		if (isFullControlMode()) {
			if (isFullControlIos9Plus()) {
				getUiAutomation().pressVolume(isUp);
			} else {
				throw new InternalException(null, "This feature is supported only on iOS version 9 and above", InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This feature is supported only on Full control mode", InternalException.USER_INPUT_ERROR);

		}
	}

	public void clickVolume() {
		if (isFullControlMode()) {
			if (isFullControlIos9Plus()) {
				getUiAutomation().clickVolume();
			} else {
				throw new InternalException(null, "This feature is supported only on iOS version 9 and above", InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This feature is supported only on Full control mode", InternalException.USER_INPUT_ERROR);
		}
	}

	/**
	 * Polls about every 100 ms for up to 1 s: iOS 9+ reads dumpUi(false) and older versions run an
	 * automation script; "1" counts as portrait and "3" as landscape. Afterwards the landscape
	 * field is true for any last reading other than "1", so a timeout keeps whatever the device
	 * reported last. The parameter shadows the field.
	 */
	private void waitForOrientation(boolean landscape) {

		String portraitValue ="1";
		String landscapetValue ="3";

		String landscapeRead = null;
		long endTime = System.currentTimeMillis() + 1000;
		boolean orientationReceived = false;

		do {
			if (isFullControlIos9Plus()) {
				landscapeRead = getUiAutomation().dumpUi(false);
			} else {
				landscapeRead = getUiAutomation().runScript("UIATarget.localTarget().deviceOrientation();");

			}
			orientationReceived = !landscape && landscapeRead.equals(portraitValue) || landscape && landscapeRead.equals(landscapetValue);
			if (!orientationReceived)
				ThreadWaits.sleep(100);
		} while (!orientationReceived && System.currentTimeMillis() < endTime);
		this.landscape = !portraitValue.equals(landscapeRead);
	}

	/**
	 * Acts only with a live automation on iOS 9+; there dumpUi(true) returning "1" (any case)
	 * means landscape and anything else portrait. Otherwise landscape is left unchanged.
	 */
	private void readOrientationFromAutomation() {
		String isLandscape = null;
		if (isUiAutomationAlive() && isFullControlIos9Plus()) {
			isLandscape = getUiAutomation().dumpUi(true);
			if (isLandscape != null && isLandscape.equalsIgnoreCase("1")) {
				landscape = true;
			} else {
				landscape = false;
			}
		}
	}

	@SneakyThrows
	public void applyAuthResponse(MockAuthenticationResponse response, int delayInSeconds) {
		ByteArrayOutputStream o = requestCommand("setAuthResult", ImmutableMap.of("result", response.code + "", "delay", delayInSeconds + ""));
		String result = new String(o.toByteArray(), "UTF-16");
		_log.debug("Authentication reply is set to: " + result);
		if (result == null || result.isEmpty() || result.startsWith("false")) {
			throw new Exception("Got unexpected response from application: \"" + result + "\"");
		}
	}

	/**
	 * hasUiAutomation creates automation if needed, so the socket path runs only when
	 * getUiAutomation returns null. A null dump from an automation that is no longer alive is
	 * retried once, after getUiAutomation recreates the connection. The socket path waits in 30
	 * one-second steps for dumpReady and returns dumpResult as it stands, which after a timeout is
	 * the previous value or null.
	 */
	public String dump(DumpOptions options) throws InterruptedException {
		if (hasUiAutomation()) {
			String result = getUiAutomation().dump(options);
			if (result != null || (uiAutomation != null && uiAutomation.isAlive())) {
				return result;
			} else {
				return getUiAutomation().dump(options);
			}
		} else {
			sendMessage(MessageType.GetDump, null, true, getOut());
			int i = 0;
			while (i < 30) {
				synchronized (this) {
					// wait releases this monitor, so another thread can lock it meanwhile and set
					// dumpReady.
					wait(1000);
					if (dumpReady) {
						dumpReady = false;
						break;
					}
				}
				i++;
			}
		}
		return dumpResult;
	}

	/**
	 * Only for iOS 9+: a live XCAutomationConnection gets the flag, an IosDeviceAgent only logs,
	 * and any other case throws.
	 */
	public void setEscapeDumpAttributes(boolean isEscape) {
		if (deviceSession.isVersionAtLeast(9.0)) {
			if (isUiAutomationAlive() && getUiAutomation() instanceof XCAutomationConnection) {
				((XCAutomationConnection) getUiAutomation()).setEscapeAttributes(isEscape);
			} else if (getUiAutomation() instanceof IosDeviceAgent) {
				_log.error("setEscapeDumpAttributes is Deprecated");
			} else {
				throw new InternalException(null, "IosXcAutomation is not initialized ", InternalException.USER_INPUT_ERROR);
			}
		} else {
			throw new InternalException(null, "This property is supported starting from iOS 9  ", InternalException.USER_INPUT_ERROR);
		}
	}

	public void setDumpParameters(String dumpProperties) {
		this.getUiAutomation().setDumpParameters(dumpProperties);
	}

	/**
	 * Works only in full-control mode on iOS 9+ and throws otherwise; there a dumpUi(true) value
	 * of "1" gives LANDSCAPE and anything else PORTRAIT.
	 */
	public Orientation getOrientation() {
		Orientation or = Orientation.PORTRAIT;
		if (isFullControlMode() && isFullControlIos9Plus()) {
			String isLandscape = getUiAutomation().dumpUi(true);
			if ("1".equals(isLandscape)) {
				or = Orientation.LANDSCAPE;
			}
		} else {
			throw new InternalException(null, "Available from iOS 9 and on non instrumented mode.", InternalException.INTERNAL_ERROR);
		}
		return or;
	}

	public synchronized int getOrientationValue() {
		return queryOrientation(true);
	}

	/**
	 * With newAPI and either an app launched or getPriority() above 340, the HTTP orientation
	 * command is tried first; its debug line logs the value from before this update. On failure,
	 * or otherwise, it sends GetOrientation and waits up to 10 s for orientationReady, then
	 * returns orientation, unchanged if no reply came.
	 */
	@SneakyThrows
	public synchronized int queryOrientation(boolean newAPI) {
		if (newAPI && (appLaunched || getPriority() > 340)) {
			try {
				ByteArrayOutputStream o = requestCommand("orientation", Collections.emptyMap());
				double bytes = Double.parseDouble(new String(o.toByteArray(), "UTF-16"));
				_log.debug("Orientation is: " + orientation);
				orientation = (int) bytes;
				updateLandscapeState();
				return orientation;
			} catch (Exception e) {
				// fall back to old API
				_log.warn("Could not get orientation using new API");
			}
		}
		orientationRequested = true;
		sendMessage(MessageType.GetOrientation, null, true, getOut());
		int i = 0;
		while (i < 10) {
			synchronized (this) {
				wait(1000);
				if (orientationReady) {
					orientationReady = false;
					break;
				}
			}
			i++;
		}
		return orientation;
	}

	/**
	 * Returns a new array copied from touchMonitorData, or null when no permit arrives within 10
	 * s.
	 */
	public Number[] readMonitorData() throws InterruptedException {
		int value = 10;
		monitorSemaphore = new Semaphore(0);
		sendMessage(MessageType.RequestMonitorData, null, true, getOut());
		if (monitorSemaphore.tryAcquire(value, TimeUnit.SECONDS)) {
			return new Number[] { touchMonitorData[0], touchMonitorData[1] };
		}
		return null;
	}

	/**
	 * Without a watchdog nothing happens. Enabling it outside full-control mode also asks the
	 * watchdog to reinitialize the injector.
	 */
	public void setWatchdogEnabled(boolean enabled) {
		if (monitorThread != null) {
			monitorThread.setEnabled(enabled);

			if (enabled && !isFullControlMode()) {
				monitorThread.reinitInjector();
			}
		}
	}

	/**
	 * Order: tell screen listeners the connection is gone, stop the watchdog, stop the reader
	 * (waiting up to 4 s), close the supplier, close or idle the automation, then notify the
	 * remote agent or release the local device. Errors in these steps are only logged, so the
	 * socket and bridge closing below still runs.
	 */
	@Override
	public void close() {
		_log.info("Closing injector for " + deviceInfo);
		ScreenListenerRegistry.INSTANCE.fireConnectionChanged(deviceSession, false);
		try {
			if (monitorThread != null) {
				monitorThread.finish();
			}
			if (instrumentationThread != null) {
				instrumentationThread.stop = true;
				instrumentationThread.join(4000);
				instrumentationThread = null;
			}
			closeScreenshotSupplier();
			// An IosUiAutomation is closed and dropped; an XcAutomationRunner stays connected with
			// its image rate set to 0.
			if (uiAutomation instanceof IosUiAutomation) {
				uiAutomation.close();
				uiAutomation = null;
			} else if (uiAutomation instanceof XcAutomationRunner) {
				((XCAutomationConnection) uiAutomation).setImageRate(0);
			}
			if (deviceInfo.isRemote()) {
				// The remote agent is given as host:port; part 0 is the host and part 1 the port.
				String[] agentParts = deviceSession.getDeviceInfo().getRemoteAgent().split(":");
				IosDevicesService clientServices = AgentManagementClientFactory.createIosService(agentParts[0], Integer.parseInt(agentParts[1]), 30000, deviceInfo.isAgentSecured());
				clientServices.stopSyslogCollection(deviceInfo.getDeviceSerialNumber());
				try {
					clientServices.onScreenshotSupplierConnectionStop(deviceInfo.getDeviceSerialNumber(),
							isValeriaSupported(deviceInfo) ? ScreenProviderServiceType.IOS_VALERIA : ScreenProviderServiceType.IOS_PALTIELX);
				} catch (Exception e) {
					_log.warn("Failed to tell agent that screenshot connection has stopped", e);
				}
			} else {
				IosDeviceManager.releaseDevice(deviceInfo.getSerialNumber());
			}
		} catch (Throwable e1) {
			_log.warn("iOS disconnect" + e1.getMessage(), e1);
		}
		closeSocket(null, false);
		if (usbmuxBridge != null) {
			usbmuxBridge.close();
		}
		socketOpen = false;
		closed = true;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(screenWidth, screenHight);
	}

	/**
	 * With useBackground false an existing image is returned at once, since frameReady is forced
	 * true. With useBackground true the flag is cleared first, so the call waits for the next
	 * storeFrame. Waiting happens only while connected, in 20 ms steps for up to 15 s; on timeout
	 * the last image is returned if one exists, else it throws. If not connected it returns at
	 * once, possibly with a null image.
	 */
	@Override
	public DeviceFrame getScreenImage(boolean useBackground) {
		long start = System.currentTimeMillis();
		if (!useBackground) {
			frameReady.compareAndSet(false, true);
		}
		if (useBackground) {
			frameReady.set(false);
		}
		while (connected && (getLastImage() == null || !frameReady.get())) {
			if (System.currentTimeMillis() - start > 15000L) {
				_log.debug("Timeout getting image from the device");
				if (getLastImage() != null) {
					return new DeviceFrame(getLastImage(), imageIndex, deviceSession);
				}
				throw new RuntimeException("Timeout getting image from the device");
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
		frameReady.set(false);
		return new DeviceFrame(getLastImage(), imageIndex, deviceSession);
	}

	/**
	 * flip is passed on as useBackground.
	 */
	@Override
	public Frame2 getScreenshot(boolean flip) {
		return getScreenImage(flip);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public int getScreenHeight() {
		return screenHight;
	}

	public void setUsbmuxBridge(com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxBridge) {
		this.usbmuxBridge = usbmuxBridge;
	}

	/**
	 * Reports the instrumentation version; see instrumentationVersion for its starting value and
	 * the thresholds that read it.
	 */
	@Override
	public int getPriority() {
		return instrumentationVersion;
	}

	/**
	 * Reconnects when the reader is missing, dead or told to stop, skipping the UI automation
	 * check and waiting about 3 s or a little more for connected.
	 */
	public void reconnectIfNeeded() {
		if (instrumentationThread == null || !instrumentationThread.isAlive() || instrumentationThread.stop) {

			connect(3000, false);
		}
	}

	/**
	 * Home, Lock and Unlock are handled and return true; other keys return false. pressHome can
	 * throw UnsupportedOperationException, which is not caught here.
	 */
	@Override
	public boolean onKeyPress(HardwareKey key) {
		super.onKeyPress(key);
		try {
			// lets the IOException thrown undeclared by the calls below be caught
			if (false) {
				throw (IOException) null;
			}
			if (key == HardwareKey.Home) {
				pressHome();
				return true;
			} else if (key == HardwareKey.Lock) {
				pressLock();
				return true;
			} else if (key == HardwareKey.Unlock) {
				unlockDevice();
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Unlock goes through the session's gesture command rather than the socket.
	 */
	private void unlockDevice() {
		markActivity();
		deviceSession.performGesture("{unlock}", null, -1, false, -1, -1);
	}

	/**
	 * Only Home and Lock are handled; Unlock and every other key return false.
	 */
	@Override
	public boolean onKeyRelease(HardwareKey key) {
		super.onKeyRelease(key);
		try {
			// lets the IOException thrown undeclared by the calls below be caught
			if (false) {
				throw (IOException) null;
			}
			if (key == HardwareKey.Home) {
				releaseHome();
				return true;
			} else if (key == HardwareKey.Lock) {
				releaseLock();
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	/**
	 * Sends the event's character through sendKey, so the mode decides between socket and
	 * automation.
	 */
	public boolean typeKeyEvent(KeyEvent e) {
		markActivity();
		try {
			// lets the IOException thrown undeclared by the call below be caught
			if (false) {
				throw (IOException) null;
			}
			sendKey((int) e.getKeyChar());
			return true;
		} catch (IOException e1) {
			_log.error("An error occurred while sending the typed key " + e.getKeyChar(), e1);
			return false;
		}

	}

	/**
	 * A VK_HOME event sends a full press and release, but only when an app is launched; failures,
	 * including an unsupported home-down, are logged. Every event returns true.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent e) {
		super.onKeyEvent(e);
		if (e.getKeyCode() == KeyEvent.VK_HOME) {
			try {
				if (isAppLaunched()) {
					pressHome();
					releaseHome();
				}
			} catch (Exception e1) {
				_log.error("Failed sending HOME massage to device", e1);
			}
		}
		return true;
	}

	/**
	 * Creates automation if needed through hasUiAutomation and then calls its lockDevice.
	 */
	public void clearCachedUiAutomation() {
		markActivity();
		if (hasUiAutomation()) {
			getUiAutomation().lockDevice();
		}

	}

	/**
	 * Below iOS 9 with ios.force.home.without.uiautomation set to "true", it goes straight to
	 * forceHomeButton. Otherwise it resets through automation and checks once a second, for about
	 * 10 s, whether the springboard is front. On iOS 9+ it then rereads orientation; below 9 a
	 * failed check falls back to forceHomeButton.
	 */
	public void simulateHomeButton() {
		_log.info("Simulating HOME button");
		markActivity();
		if (!deviceSession.isVersionAtLeast(9.0)
				&& "true".equals(AppConfiguration.getInstance().getProperty("ios.force.home.without.uiautomation"))) {
			forceHomeButton();
		} else {

			if (hasUiAutomation()) {
				getUiAutomation().resetDevice();
				long timeout = System.currentTimeMillis() + 10000;
				boolean isSpringboard = false;
				boolean gotSpringboard = false;
				do {
					ThreadWaits.sleep(1000);
					isSpringboard = isSpringboardFront();
					if (!isSpringboard) {
						if (System.currentTimeMillis() > timeout) {
							_log.warn("Failed to identify springboard application after home command");
							break;
						}
					} else {
						gotSpringboard = true;
					}
				} while (!isSpringboard);
				if (deviceSession.isVersionAtLeast(9.0)) {
					readOrientationFromAutomation();
				} else if (!gotSpringboard) {
					forceHomeButton();
				}
			} else {
				forceHomeButton();
			}
		}
	}

	/**
	 * Compares the automation's getDeviceModel() result with the springboard bundle id; a null
	 * result gives false.
	 */
	public boolean isSpringboardFront() {
		String bundle = getUiAutomation().getDeviceModel();
		return bundle != null && bundle.equals("com.apple.springboard");
	}

	/**
	 * Outside full-control mode, below iOS 8.41 or on remote devices, it runs the remote helper or
	 * installs and launches through MayflyInstaller locally. Otherwise it closes the existing
	 * automation, or closes instruments when none exists, waits 1 s and calls getUiAutomation,
	 * which builds a new connection when the current one is null or not alive.
	 */
	public void forceHomeButton() {
		markActivity();
		if (!isFullControlMode() || !deviceSession.isVersionAtLeast(8.41) || deviceInfo.isRemote()) {
			if (deviceInfo.isRemote()) {
				closeDeviceRemote();
			} else {
				MayflyInstaller.installAndLaunch(deviceInfo.getSerialNumber());
				ThreadWaits.sleep(1000);
			}
		} else {
			boolean hasConnection = false;
			synchronized (this) {
				if (uiAutomation != null) {
					uiAutomation.close();
					hasConnection = true;
				}
			}
			if (!hasConnection) { // no uiautomation
				if (deviceInfo.isRemote()) {
					closeInstrumentsRemote();
				} else {
					IosDeviceManager.closeInstruments(deviceInfo.getSerialNumber());
				}
			}
			ThreadWaits.sleep(1000);
			getUiAutomation();
		}

	}

	private void closeDeviceRemote() {
		markActivity();
		IosDeviceUtils.runMayfly(deviceInfo);
	}

	/**
	 * Any failure closes the client if one was created and throws a RuntimeException; the cause is
	 * only logged.
	 */
	private void closeInstrumentsRemote() {
		IosDevicesService service = null;
		try {
			String[] agentParts = deviceInfo.getRemoteAgent().split(":");
			int agentPort = Integer.parseInt(agentParts[1]);
			service = AgentManagementClientFactory.createIosService(agentParts[0], agentPort, 30000, deviceInfo.isAgentSecured());
			service.closeInstrumentsConnection(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.error("could not connect to device on " + deviceInfo.getRemoteAgent(), e);
			if (service != null) {
				AgentManagementClientFactory.closeClient(service);
			}
			throw new RuntimeException("Could not create connection to device");
		}
	}

	/**
	 * A null or empty id returns false at once. It polls every 100 ms, asking automation in
	 * full-control mode and the app-info endpoint otherwise. An exception stops polling: it waits
	 * up to 500 ms of the remaining time and returns false.
	 */
	public boolean waitForFrontMostApp(long timeoutMs, String BundleId) {
		boolean ok = false;
		if (BundleId != null && !BundleId.isEmpty()) {
			long startTime = System.currentTimeMillis();
			long endTime = startTime + timeoutMs;
			try {
				for (long now = startTime; now < endTime; now = System.currentTimeMillis()) {
					String bundle = null;
					if (fullControlMode) {
						bundle = getUiAutomation().getDeviceModel();
					} else {
						bundle = getAppInfo(IosAppInfoEndpoint.BUNDLE_IDENTIFIER);
					}
					if (bundle != null && bundle.equals(BundleId)) {
						return true;
					}
					ThreadWaits.sleep(100);
				}
			} catch (Exception e) {
				_log.warn("Couldn't Decide the front most application", e);
				long timeLeft = endTime - System.currentTimeMillis();
				if (timeLeft > 0) {
					ThreadWaits.sleep(Math.min(500, timeLeft));
				}
			}
		}
		return ok;
	}

	/**
	 * Double-checked under this injector's monitor, so concurrent callers build at most one
	 * connection; a dead one is closed before it is replaced. Below iOS 9 a provisioning profile
	 * is ensured first.
	 */
	public com.torlelin.device.ios.xcautomation.IosDevice getUiAutomation() {
		if (uiAutomation == null || !uiAutomation.isAlive()) {
			synchronized (this) {
				if (uiAutomation == null || !uiAutomation.isAlive()) {
					if (uiAutomation != null) {
						uiAutomation.close();
					}
					_log.info("Need to create new UiAutomation to: " + deviceInfo.getName());
					if (!isFullControlIos9Plus()) {
						IosDeviceUtils.ensureProvisioningProfile(deviceInfo.getSerialNumber());
					}

					boolean rebooting = false;
					// A Reboot recovery request reboots the device once, when the session is not
					// suspended, and retries; a second one, or any other recovery method, is
					// rethrown. InternalException passes through and other errors are wrapped.
					while (true) {
						try {
							uiAutomation = IosUiAutomation.createAutomation(deviceInfo, usbmuxBridge, recoveryEnabled);

							break;
						} catch (DeviceNeedsRecoveryException e) {
							_log.error("Could not create uiAutomation for  due to DeviceNeedsRecoveryException. Handling it, ", e);
							if (e.suggestedRecoveryMethod == DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot && !deviceSession.isSuspended() && !rebooting) {
								// reboot only once, then retry
								rebooting = true;

								deviceSession.reboot(240000);
							} else {
								throw e;
							}
						} catch (InternalException e) {
							throw e;
						} catch (Throwable e) {
							throw new InternalException(e, "Failed to connect to XCAutomation.", InternalException.INTERNAL_ERROR);
						}
					}
				}
			}
		}
		return uiAutomation;
	}

	/**
	 * Builds the connection when needed, so it can block or throw instead of returning false.
	 */
	public boolean hasUiAutomation() {
		return getUiAutomation() != null;
	}

	/**
	 * Tells the remote agent which screen provider type started; failures are only logged.
	 */
	private void notifyScreenshotConnectionStart(DeviceInfo deviceInfo, boolean valeria) {
		try {
			String[] agentParts = deviceInfo.getRemoteAgent().split(":");
			IosDevicesService clientServices = AgentManagementClientFactory.createIosService(agentParts[0],
					Integer.parseInt(agentParts[1]), 30000, deviceInfo.isAgentSecured());
			clientServices.onScreenshotSupplierConnectionStart(deviceInfo.getDeviceSerialNumber(),
					valeria ? ScreenProviderServiceType.IOS_VALERIA : ScreenProviderServiceType.IOS_PALTIELX);
		} catch (Exception e) {
			_log.warn("Failed to tell agent that screenshot connection has started", e);
		}
	}

	/**
	 * Same test getScreenshotSupplier uses to pick createValeriaScreenshotSupplier; close uses it
	 * to report the matching provider type.
	 */
	private boolean isValeriaSupported(DeviceInfo deviceInfo) {
		AgentConnection agent = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
		return agent != null && agent.getService() != null && agent.getService().getOSType() == 1
				&& isFullControlIos9Plus()
				&& agent.isValeriaEnabled(deviceInfo.getSerialNumber(), deviceSession.getVersion())
				&& isFastScreenEnabled();
	}

	/**
	 * @return Screenshot supplier by creating single instance for each device
	 */
	final ImageReader2 getScreenshotSupplier() {
		// Rebuilds only when no supplier runs. Local devices use createDefaultScreenshotSupplier.
		// Remote devices need an agent, connected on demand. Caching agents use
		// createValeriaScreenshotSupplier when isValeriaSupported's conditions hold, otherwise
		// IosScreenImageReader, or a PaltielX client first when that property is on and the agent
		// is 9.5+; other agents use SlicedIosScreenReader from 8.1, else PngIosScreenReader. The
		// new supplier gets a ScreenCaptureListener bound to this injector.
		boolean valeria = false;
		synchronized (monitorLock) {
			if (screenshotSupplier == null || !screenshotSupplier.isRunning()) {
				closeScreenshotSupplier(); // incase its not alive
				if (deviceInfo.isRemote()) {
					AgentConnection agent;
					agent = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
					try{
						if (agent == null) {
							AgentRegistry.getInstance().connectAgent(deviceInfo.getRemoteAgent(),
									deviceInfo.isAgentSecured());
							agent = AgentRegistry.getInstance()
									.agentFor(deviceInfo.getRemoteAgent());
						}
					}catch(Exception e){
						// A failed connect is only logged; the null check below turns it into
						// IllegalStateException.
						_log.error("Cannot add remote agent for device: " + deviceInfo.getSerialNumber());
					}
					if (agent == null) {
						throw new IllegalStateException("Can not access DHM for remote device " + deviceInfo.getSerialNumber());
					} else if (agent.supportsImageCaching()) {
						if (agent.getService() != null && agent.getService().getOSType() == 1
								&& isFullControlIos9Plus()
								&& agent.isValeriaEnabled(deviceInfo.getSerialNumber(), deviceSession.getVersion())
								&& isFastScreenEnabled()) {
							screenshotSupplier = createValeriaScreenshotSupplier(agent);
							valeria = true;
						} else {
							// fallback to Titan
							if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
								screenshotSupplier = new IosScreenImageReader(deviceInfo);
							} else {
								if (agent.isVersionAtLeast9_5() && isFullControlIos9Plus() && isFullControlMode()) {
									createPaltielXScreenshotSupplier(); // first try PaltielX
								}
								// createPaltielXScreenshotSupplier leaves the field null, or
								// holding a supplier that does not run, when it cannot be used, so
								// this falls back.
								if (screenshotSupplier == null || !screenshotSupplier.isRunning()) {
									screenshotSupplier = new IosScreenImageReader(deviceInfo);
								}

							}
						}
					} else {
						if (agent.isVersionAtLeast8_1()) {
							screenshotSupplier = new SlicedIosScreenReader(deviceInfo);
						} else {
							screenshotSupplier = new PngIosScreenReader(deviceInfo);
						}
					}
					// The agent is told which provider type started for every remote supplier,
					// including the non-caching readers.
					notifyScreenshotConnectionStart(deviceInfo, valeria);
				} else {
					createDefaultScreenshotSupplier();
				}

				screenshotSupplier.setListener(new ScreenCaptureListener(this));
				_log.info("Using " + screenshotSupplier.getClass() + " to connect to " + deviceInfo.getSerialNumber());
			}
			return screenshotSupplier;
		}

	}

	/**
	 * For agents above 9.8 it passes the automation's screen size and sets the automation's own
	 * image rate to 0; older agents get a null size.
	 */
	private IosScreenshotSupplier createValeriaScreenshotSupplier(AgentConnection agent) {
		Dimension screenSize = null;
		if (agent.isVersionAbove9_8()) {
			com.torlelin.device.ios.xcautomation.IosDevice uiAutomation = this.getUiAutomation();
			if (uiAutomation == null || !uiAutomation.isAlive()) {
				uiAutomation = this.getUiAutomation();
			}
			screenSize = uiAutomation.getScreenSize();
			uiAutomation.setImageRate(0);
		}
		return IosScreenshotSupplier.getInstance(deviceInfo, screenSize);
	}

	/**
	 * First tries the PaltielX client; if that leaves nothing running, it closes any leftover and
	 * creates a ScreenshotReader with the configured quality.
	 */
	private void createDefaultScreenshotSupplier() {
		int quality = DeviceSetting.QUALITY_IOS.getIntFor(deviceInfo);
		configurePaltielXScreenshotter(quality);
		if (screenshotSupplier == null || !screenshotSupplier.isRunning()) {
			closeScreenshotSupplier();
			screenshotSupplier = ScreenshotReader.create(deviceInfo.getSerialNumber(), quality);
		}
	}

	private void createPaltielXScreenshotSupplier() {
		int quality = DeviceSetting.QUALITY_IOS.getIntFor(deviceInfo);
		configurePaltielXScreenshotter(quality);
	}

	/**
	 * Does nothing unless full-control mode on iOS 9+. With the use-PaltielX property off it only
	 * sets the field to null. Otherwise it closes the current supplier and builds a client that
	 * opens its socket through a Supplier: remote agents with 10.9 and a remote API type other
	 * than "http" use openRemoteScreenStream, all others the bridge's XCTEST_IMAGES port. Any
	 * failure leaves the field null for the caller's fallback.
	 */
	private void configurePaltielXScreenshotter(int quality ) {
		if (!isFullControlIos9Plus() || !isFullControlMode()) {
			return;
		}
		if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
			screenshotSupplier = null;
			return;
		}
		if (isFullControlIos9Plus() && isFullControlMode()) {
			try {
				com.torlelin.device.ios.xcautomation.IosDevice uiAutomation = this.getUiAutomation();
				if (uiAutomation == null || !uiAutomation.isAlive()) {
					uiAutomation = this.getUiAutomation();
				}
				closeScreenshotSupplier(); // disconnect any existing screenshot
										// taker
				Supplier<Socket> p1 = null;
				if (deviceInfo.isRemote()) {
					boolean isValeriaSupported = AgentRegistry.getInstance().hasAgentVersion(deviceInfo.getRemoteAgent(), "10.9");
					boolean isRemoteAPIDirect = AppConfiguration.getInstance().getString(ProjectProperty.CLOUD_REMOTE_API_TYPE).equals("http");
					if (isValeriaSupported && !isRemoteAPIDirect) {
						p1 = this::openRemoteScreenStream;
					} else {
						p1 = () -> {
							try {
								return usbmuxBridge.openBridgeSocket(Port.XCTEST_IMAGES);
							} catch (Exception e) {
								throw new InternalException(e, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
							}
						};
					}
				} else {
					p1 = () -> {
						try {
							return usbmuxBridge.openBridgeSocket(Port.XCTEST_IMAGES);
						} catch (Exception e) {
							throw new InternalException(e, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
						}
					};
				}
				screenshotSupplier = PaltielXScreenshotClient.create(p1, deviceInfo, uiAutomation, new ImageRateTracker(50, deviceInfo).get());

				uiAutomation.setQuality(quality); // update xcautomation with correct quality
				_log.debug("Using PaltielXScreenshotClient for device:" + deviceInfo.toString());
			} catch (Exception e) {
				_log.error("Failed to use  PaltielXScreenshotClient to connect to " + deviceInfo.getSerialNumber() + " with exception" + e + "Will use Titan.");
				screenshotSupplier = null;
			}
		}
	}

	/**
	 * Each call starts a new stream under a random session id and wraps it in a ScreenStreamSocket
	 * holding the service and that id.
	 */
	private Socket openRemoteScreenStream() {
		try {
			AgentConnection agent = AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
			String[] agentAddressParts = deviceInfo.getRemoteAgent().split(":");
			int agentPort = Integer.parseInt(agentAddressParts[1]);
			IosScreenStreamService clientService = AgentManagementClientFactory.createIosScreenStreamService(agentAddressParts[0], agentPort, 30000,
					agent.isSecured());
			String sessionID = UUID.randomUUID().toString();
			InputStream is = clientService.startScreenStream(deviceInfo.getSerialNumber(), sessionID);
			return new ScreenStreamSocket(this, is, clientService, sessionID);

		} catch (Exception e) {
			throw new InternalException(e, "Failed to create connection with Screenshot supplier", InternalException.DEVICE_INTERACTION);
		}
	}

	public boolean isScreenshotSupplierRunning() {
		return screenshotSupplier != null && screenshotSupplier.isRunning();
	}

	/**
	 * Remote devices need a cloud agent of 10.9 or later, while local devices skip the check. It
	 * uses the uiAutomation field directly, without creating it.
	 */
	public void setAlertsHandlingRules(Map<String, Object> selected) {
		requireCloudVersion(10, 9);
		uiAutomation.setAlertsHandlingRules(selected);

	}

	/**
	 * Returns null when no socket exists. While reconnecting, or when the socket is closed or not
	 * connected, it sleeps in 1 s steps until reconnecting is false and then returns the current
	 * socket's stream; an error there becomes a RuntimeException.
	 */
	final InputStream getIn() {
		if (isSocketNull()) {
			return null;
		}
		if (!reconnecting && isSocketConnected() && !isSocketClosed()) {
			try {
				return getInputStream();
			} catch (IOException e) {
				_log.warn(e.getMessage());
			}
		}
		// wait and return new bridge
		do {
			ThreadWaits.sleep(1000);
		} while (reconnecting);
		try {
			return getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like getIn, but without the isSocketConnected check; sendMessage and most commands get their
	 * stream here.
	 */
	private OutputStream getOut() {
		if (isSocketNull()) {
			return null;
		}
		if (!reconnecting && !isSocketClosed()) {
			try {
				return getOutputStream();
			} catch (IOException e) {
				_log.warn(e.getMessage());
			}
		}
		// wait and return new bridge
		do {
			ThreadWaits.sleep(1000);
		} while (reconnecting);
		try {
			return getOutputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Full-control mode always returns false. Without an output stream it schedules a
	 * ConnectionTask and returns false at once, so the current input is not sent over the socket.
	 */
	private boolean ensureInstrumentation() {
		if (isFullControlMode()) {
			return false;
		}
		if (getOut() != null) {
			return true;
		}
		TaskExecutor.getInstance().submit("Try Instrumentation " + deviceInfo.getSerialNumber(), new ConnectionTask(this));
		return false;
	}

	/**
	 * Last bundle an init was tried for, so the same app is not retried on every call.
	 */
	String lastFrontMostApp = null;

	/**
	 * Gets the frontmost bundle from the remote agent or the local device manager; a remote error
	 * sets it to "com.apple". Only a bundle different from lastFrontMostApp and not starting with
	 * "com.apple." triggers init(5000). It returns true only when isSocketNull() reports true
	 * afterwards, clearing lastFrontMostApp on that path.
	 */
	final boolean tryInitForFrontMostApp() {
		String bundle = null;
		if (deviceInfo.isRemote()) {
			IosDevicesService clientServices = null;
			try {
				String[] agentParts = deviceInfo.getRemoteAgent().split(":");
				int port = Integer.parseInt(agentParts[1]);
				clientServices = AgentManagementClientFactory.createIosService(agentParts[0], port, 30000, deviceInfo.isAgentSecured());
				bundle = clientServices.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
			} catch (Exception e) {
				bundle = "com.apple";
			} finally {
				if (clientServices != null) {
					AgentManagementClientFactory.closeClient(clientServices);
				}
			}
		} else {
			bundle = IosDeviceManager.forDevice(deviceInfo.getSerialNumber()).getFrontMostApp();
		}
		if (!bundle.equals(lastFrontMostApp) && !bundle.startsWith("com.apple.")) {
			lastFrontMostApp = bundle;
			try {
				_log.info("Try to init connection to instrumentation. Last bundle id: " + lastFrontMostApp);
				init(5000);
				if (isSocketNull()) {
					_log.info("Init connection to " + lastFrontMostApp + " succeeded");
					lastFrontMostApp = null;
					return true;

				}
			} catch (Exception e) {
				_log.warn("Init connection to " + lastFrontMostApp + " failed", e);
			}
			_log.info("Init connection to " + lastFrontMostApp + " failed");

		}
		return false;
	}

	/**
	 * Maps screen modes to frame-rate values sent on the socket: PAUSE sends 60000, ONCE, RATE_500
	 * and RUN send 500, RATE_3000 sends 3000; other modes send nothing.
	 */
	@Override
	public void onDeviceEvent(ScreenMode mode) {
		try {
			// lets the IOException thrown undeclared by the calls below be caught
			if (false) {
				throw (IOException) null;
			}
			switch (mode) {
			case PAUSE:
				sendFrameRate(60 * 1000, getOut());
				break;
			case ONCE:
			case RATE_500:
			case RUN:
				sendFrameRate(500, getOut());
				break;
			case RATE_3000:
				sendFrameRate(3000, getOut());
				break;
			default:
				break;
			}
		} catch (IOException e) {
			_log.error("could not set screen capture timing");
		}
	}

	/**
	 * hasUiAutomation builds automation if needed, so the fixed text is returned only when
	 * getUiAutomation returns null.
	 */
	public String runScript(String s) {
		if (hasUiAutomation()) {
			return getUiAutomation().runScript(s);
		}
		return "UIAutomation not available.";
	}

	/**
	 * The request is sent before the endpoint is checked; only the five listed endpoints are
	 * decoded as UTF-16, and any other throws after the request has gone out.
	 */
	@Override
	public String getAppInfo(IosAppInfoEndpoint command) {
		ByteArrayOutputStream o = null;
		o = requestCommand(command.getPath(), Collections.emptyMap());
		if (command == IosAppInfoEndpoint.APP_INFO || command == IosAppInfoEndpoint.BUNDLE_IDENTIFIER || command == IosAppInfoEndpoint.URL_SCHEMES || command == IosAppInfoEndpoint.BUNDLE_VERSION
				|| command == IosAppInfoEndpoint.BUNDLE_VERSION_STR) {
			try {
				return new String(o.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get App information (" + command + ") data", e);
			}
		} else {
			throw new RuntimeException("Unknown App info param: " + command);
		}
	}

	/**
	 * Applies to the screenshot supplier, creating one first if none runs.
	 */
	public void setImageRate(long rate) {
		ImageReader2 supplier = getScreenshotSupplier();
		supplier.setFrameRate(rate);
	}

	/**
	 * Both accessors lock this injector, the same monitor that dump and queryOrientation wait on.
	 */
	protected synchronized BufferedImage getLastImage() {
		return lastImage;
	}

	protected synchronized void setLastImage(BufferedImage lastImage) {
		this.lastImage = lastImage;
	}

	/**
	 * Checks only the session's iOS version, 9.0 or later; callers add isFullControlMode where
	 * they need both.
	 */
	private boolean isFullControlIos9Plus() {
		return deviceSession.isVersionAtLeast(9.0);
	}

	/**
	 * Any exception reading the cached cloud flag, including a device missing from the cache,
	 * defaults to true.
	 */
	private boolean isFastScreenEnabled() {
		CloudServerDeviceInfo cloudDevice = CloudServerCache.CACHE.getDevice(deviceSession.getDeviceInfo().getSerialNumber());
		boolean fastScreenEnabled;
		try {
			fastScreenEnabled = cloudDevice.getFastScreenEnabled();
		} catch (Exception e) {
			_log.info("Cannot get fast screen enabled flag from cloud server: " + deviceInfo.getSerialNumber() + " Will use default value: true");
			fastScreenEnabled = true;
		}
		_log.info("Is fast screen enabled for device: " + deviceInfo.getSerialNumber() + " value: " + fastScreenEnabled);
		return fastScreenEnabled;
	}

	/**
	 * Requires a non-empty list, full-control mode and iOS 9+. Events are converted twice, first
	 * to device coordinates through convertPoint, then by the automation's convert, and built into
	 * JSON. The command timeout is 4000 ms plus the latest event offset: an offset of 1500 gives
	 * 5500.
	 */
	@Override
	public void handleMultiTouch(List<GestureEvent> gestureList) {
		super.handleMultiTouch(gestureList);
		if (null == gestureList || gestureList.isEmpty()) {
			throw new InternalException(null, "Missing gesture events to perform.", InternalException.INTERNAL_ERROR);
		}
		if (!isFullControlMode()) {
			throw new InternalException(null, "Gestures are only supported in full-control mode.", InternalException.USER_INPUT_ERROR);
		}
		if (!isFullControlIos9Plus()) {
			throw new InternalException(null, "This feature is supported only on iOS version 9 and above", InternalException.USER_INPUT_ERROR);
		}
		_log.debug("Perform gesture - convert coordinates to device coordinates.");
		gestureList = gestureList.stream().map(e -> e.convert(this::convertPoint)).collect(Collectors.toList());

		_log.debug("Perform gesture - convert points for UiAutomation.");
		List<GestureEvent> strategyMappedGestureList = gestureList.stream().map(e -> e.convert(getUiAutomation()::convert)).collect(Collectors.toList());

		_log.debug("iOS - Building gesture to be sent to the device.");
		IosGestureBuilder gestureBuilder = IosGestureBuilder.builder();
		strategyMappedGestureList.forEach(gestureBuilder::addEvent);

		int defaultTimeout = 4000;
		int maxOffsetForGestureCommand = defaultTimeout + gestureBuilder.getMaxOffsetForEventInMs();

		_log.debug("iOS = gesture built. XCAutomation will perform the  gesture. Timeout for command: " + maxOffsetForGestureCommand);
		getUiAutomation().performGesture(gestureBuilder.toJson(), maxOffsetForGestureCommand);
	}

	/**
	 * Local devices pass without checks. Remote ones need a registered agent, connected on demand;
	 * a missing agent gives INTERNAL_ERROR and an older one OPERATION_FAILURE.
	 */
	private void requireCloudVersion(int majorVersion, int minorVersion) {
		if (!deviceInfo.isRemote()) {
			return;
		}
		AgentConnection agentConnection = Optional.ofNullable(AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent())).orElseGet(() -> {
			try {
				AgentRegistry.getInstance().connectAgent(deviceInfo.getRemoteAgent(), deviceInfo.isAgentSecured());
				return AgentRegistry.getInstance().agentFor(deviceInfo.getRemoteAgent());
			} catch (Exception e) {
				_log.error("Can't verify operation is supported on cloud agent");
				return null;
			}
		});
		if (null == agentConnection) {
			throw new InternalException(null, "Can't verify operation is supported on cloud agent", InternalException.INTERNAL_ERROR);
		}
		if (!agentConnection.isVersionAtLeast(majorVersion, minorVersion)) {
			throw new InternalException(null, "Operation is not supported on cloud with version prior to " + majorVersion + "." + minorVersion, InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * The X coordinate is converted with toScaledX and the Y coordinate with toScaledY.
	 */
	private Point toDevicePoint(int x, int y) {
		IPhoneModel type = getScreenType();
		return new Point(type.toScaledX(landscape, x), type.toScaledY(landscape, y));
	}

	/**
	 * Adapter so GestureEvent.convert can pass a Point to toDevicePoint(int, int).
	 */
	private Point convertPoint(Point point) {
		return this.toDevicePoint(point.x, point.y);
	}

	static int instanceCounter = 0;
	static int watchdogCount = 0;
	volatile boolean finished = false;
}
