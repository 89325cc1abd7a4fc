/*
 * Drives an Android device through a UI automator client plus a separate keyboard socket, and
 * exposes the screen feed read from the automator's screen socket. Most public actions first call
 * init(), which lazily builds and starts the client, opens a ScreenSession on its screen socket,
 * attaches the pending listener and starts screen monitoring, retrying that whole chain once after
 * a close(). ensureAutomator() repeats the initialization check before handing out the client, so
 * methods that skip init() still get a started client or an exception. Screen-state queries read
 * from the ScreenSession, and close() tears down monitor, session, client and keyboard in that
 * order.
 */
package com.torlelin.device.android;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.ObjectConsumer;
import com.torlelin.device.PortChangeListener;
import com.torlelin.device.StreamConfig;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class AutomatorDeviceProxy extends AndroidDeviceBase implements AndroidDeviceApi {
	private static Logger _log = Logger.getLogger(AutomatorDeviceProxy.class);
	private final StreamConfig portProvider;
	private final HashMap<String, String> settings;
	private final PortChangeListener pendingMessageSink;
	private final DeviceLogger reporter;
	private final PortForwarder addressResolver;
	private final AndroidDevice automatorConfig;
	private final StringFormatter deviceOptions;
	/**
	 * Receives each frame's data payload; it is handed to the ScreenSession, whose reader thread
	 * calls it per frame.
	 */
	private ObjectConsumer dataSink;
	/**
	 * Opened lazily by connect() and set back to null after a failed send or close, so the next
	 * connect() opens a fresh forward.
	 */
	private CommandSocket keyboardClient = null;
	private UiAutomatorClient automator = null;
	/**
	 * Replaced by each run of startScreenReader(); null until init has reached that step.
	 */
	private ScreenSession screenSession;
	/**
	 * Guards init and closeAutomator; being reentrant, it lets close() inside a failed init take
	 * it again.
	 */
	private final Lock initLock = new ReentrantLock();

	public AutomatorDeviceProxy(BaseDevice device, PortForwarder addressResolver, StreamConfig portProvider, HashMap<String, String> settings, DeviceLogger reporter,
								PortChangeListener pendingMessageSink, ObjectConsumer dataSink, AndroidDevice automatorConfig, StringFormatter deviceOptions) {
		this.portProvider = portProvider;
		this.settings = settings;
		this.device = device;
		this.addressResolver = addressResolver;
		this.reporter = reporter;
		this.pendingMessageSink = pendingMessageSink;
		this.dataSink = dataSink;
		this.deviceOptions = deviceOptions;
		this.automatorConfig = automatorConfig;
	}

	@Override
	public void init() {
		// The outer check skips the lock once the client is initialized; the check is repeated
		// under the lock because another thread may have finished init while this one waited.
		if (automator == null || !automator.isInitialized()) {
			try {
				this.initLock.lock();
				if (automator == null || !automator.isInitialized()) {
					try {
						_log.info("try to init automator");
						// The steps run in this order because each uses the one before: the
						// started client supplies the screen socket, and the session built on that
						// socket is what the listener is attached to.
						createAutomator(this.automatorConfig, this.deviceOptions);
						connectAutomator();
						startScreenServer();
						forwardMessage(pendingMessageSink);
						startScreenMonitor();
					} catch (Exception e) {
						_log.warn("initAutomator: Failed to init automator. Retrying..", e);
						// close() reaches closeAutomator, which locks initLock again; the holding
						// thread re-enters without deadlock. The automator field is not cleared,
						// so the retry starts the same client object again.
						close();
						try {
							createAutomator(this.automatorConfig, this.deviceOptions);
							connectAutomator();
							startScreenServer();
							forwardMessage(pendingMessageSink);
							startScreenMonitor();
						} catch (Exception ie) {
							// On a second failure everything is closed again and the caller gets
							// an InternalException tagged DEVICE_INTERACTION.
							String msg = "Failed to init automator";
							_log.error(msg, ie);
							close();
							throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
						}
					}
					_log.info("initAutomator: automator = " + (automator != null));
				}

			} finally {
				this.initLock.unlock();
			}
		}
	}

	@Override
	public void connect(String target, SocketFactory socketFactory) {
		if (keyboardClient == null) {
			try {
				// Forwards to device port 7365 under the "keyboard" name and connects
				// CommandSocket to the returned address; any failure surfaces as an INTERNAL_ERROR
				// InternalException.
				InetSocketAddress address = addressResolver.openForward(-1, 7365, "keyboard");
				keyboardClient = new CommandSocket(address, socketFactory);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to forward to keyboard", InternalException.INTERNAL_ERROR);
			}
		}
		try {
			keyboardClient.sendText(target);
		} catch (InternalException e) {
			// Dropping the client after a failed send makes the next connect() open a new forward
			// instead of reusing the broken socket.
			keyboardClient.close();
			keyboardClient = null;
			throw e;
		}
	}

	/**
	 * Close errors are ignored and the field is cleared either way.
	 */
	private void closeKeyboard() {
		if (keyboardClient != null) {
			try {
				keyboardClient.close();
			} catch (Exception ignored) {
			}
			keyboardClient = null;
		}
	}

	/**
	 * Reports the step before and after starting the client with the stream config, and rethrows
	 * so init() can retry.
	 */
	private void connectAutomator() {
		try {
			reporter.logMessage("\t \t3.5.2 Init Automator - 1st try");
			automator.start(portProvider);
			reporter.logDetails("\t \t3.5.2 Init Automator - 1st try", "Success");
			reporter.logDetails("Device Host Machine Connectivity", "Success");
		} catch (Exception e) {
			reporter.logException("\t \t3.5.2 Init Automator - 1st try", "Failure", e);
			throw e;
		}
	}

	private void createAutomator(AndroidDevice androidDevice, StringFormatter deviceOptions) {
		try {
			reporter.logMessage("\t \t3.5.1 Create Automator - 1st try");
			// An existing client object is kept, so after a failed attempt the same instance is
			// reused.
			if (automator == null) {
				automator = new UiAutomatorClient(device, addressResolver, deviceOptions, reporter, settings, androidDevice);
			}
			reporter.logDetails("\t \t3.5.1 Create Automator - 1st try", "Success");
			reporter.logDetails("Device Host Machine Connectivity", "Success");
		} catch (Exception e) {
			reporter.logException("\t \t3.5.1 Create Automator - 1st try", "Failure", e);
			throw e;
		}

	}

	private void startScreenServer() throws Exception {
		try {
			reporter.logMessage(" 3.5.2.2 Screen Server Started");
			Socket socket = automator.getScreenSocket();
			// Building the ScreenSession starts its reader and decoder threads at once.
			startScreenReader(socket);
			if (socket == null) {
				throw new Exception("Failed to get automator socket");
			}
			reporter.logDetails(" 3.5.2.2 Screen Server Started", "Success");
		} catch (Exception e) {
			reporter.logException(" 3.5.2.2 Screen Server Started", "Failure", e);
			throw e;
		}
	}

	private void startScreenReader(Socket socket) throws IOException {
		// The frame rotation angle comes from portProvider.getDepth(); if that call throws, 0 is
		// used and frames pass through unrotated.
		int depth = 0;
		try {
			depth = portProvider.getDepth();
		} catch (Exception ignored) {
		}

		screenSession = new ScreenSession(socket, depth, device, reporter, dataSink);
	}

	private void forwardMessage(PortChangeListener pendingMessageSink) {
		// The listener is registered only when both it and the session exist; otherwise nothing
		// happens.
		if (pendingMessageSink != null) {
			if (screenSession != null) {
				screenSession.forwardMessage(pendingMessageSink);
			}
		}
	}

	@Override
	public void onDeviceEvent(ScreenMode mode) {
		// Before a session exists the mode change is dropped; afterwards it is sent as a
		// "screen_mode" command.
		if (screenSession != null) {
			screenSession.setScreenMode(mode);
		}
	}

	@Override
	public String getDeviceId() {
		// Returns the current-app value from the latest screen-feed header, null until the first
		// frame arrives; this does not call init().
		return screenSession.getCurrentApp();
	}

	@Override
	public String getOsVersion() {
		// Returns the activity value from the latest screen-feed header; like getDeviceId, it does
		// not call init().
		return screenSession.getActivity();
	}

	@Override
	public boolean isFileExists(String activity) {
		String restrictActivity = screenSession.getRestrictActivity();
		// Case-insensitive prefix test: restrictActivity "com.app.Main" with argument "COM.APP"
		// gives true, and a null restrictActivity gives false.
		if (restrictActivity != null && restrictActivity.toLowerCase().startsWith(activity.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	private void stopScreenCollection() {
		_log.info("Stop Screen Collection");
		if (screenSession != null) {
			screenSession.stop();
		}
	}

	@Override
	public void setScreenshotEnabled(boolean stream) {
		try {
			// the session may throw IOException without declaring it
			if (false) {
				throw (IOException) null;
			}
			this.screenSession.setScreenshotEnabled(stream);
		} catch (IOException e) {
			_log.warn("Failed to change uiautomator screenshot status");
		}
	}

	@Override
	public ScreenFrame getFrame(long timeout) {
		return screenSession.getFrame(timeout);
	}

	@Override
	public void close() {
		// Monitor and screen threads stop before the client closes; each step tolerates parts that
		// were never created.
		stopScreenMonitor();
		stopScreenCollection();
		closeAutomator();
		closeKeyboard();
	}

	private void closeAutomator() {
		if (automator != null) {
			try {
				// Holding the lock keeps closing from overlapping an init() in progress; close
				// errors are swallowed.
				this.initLock.lock();
				try {
					_log.debug("Close UiAutomator");
					automator.close();
				} catch (Exception ignore) {
				}
			}
			finally {
				this.initLock.unlock();
			}
		}
	}

	@Override
	public boolean isAppRunning(String application) {
		init();
		// ensureAutomator re-runs init() only when the client is still uninitialized, so a
		// successful init here is not repeated.
		return ensureAutomator().setOrientation(application);
	}

	@Override
	public void startStreaming(int x1, int y1, int x2, int y2, int duration, long interval, boolean autoFix, Dimension d) {
		try {
			init();
			UiAutomatorClient client = ensureAutomator();
			// Failures are logged and swallowed, so callers get no signal that the swipe did not
			// happen.
			client.swipeAlongPath(duration, x1, y1, x2, y2, interval, autoFix, d);
		} catch (Exception e) {
			_log.error("Error in swipe", e);
		}
	}

	@Override
	public void installAppAt(String text, int x, boolean ignore) {
		init();
		ensureAutomator().typeText(text, x, ignore);
	}

	@Override
	public void launchApp(String text) {
		init();
		ensureAutomator().typeText(text);
	}

	@Override
	public String getDeviceInfo() {
		init();
		return ensureAutomator().getForegroundPackage();
	}

	@Override
	public boolean tapAt(int x, int y, boolean down) {
		try {
			// There is no explicit init() here; ensureAutomator() starts the client if needed, and
			// any failure, including a failed init, is logged and returned as false.
			return ensureAutomator().touchDownWait(x, y, down);
		} catch (Exception e) {
			_log.error("Failed to touch down", e);
			return false;
		}
	}

	@Override
	public void setBrightness(int size) {
		// Like setQuality and setScale, this relies on ensureAutomator() for initialization and
		// lets its exceptions propagate.
		ensureAutomator().setWindowSize(size);
	}

	@Override
	public void setQuality(int percent) {
		ensureAutomator().setQuality(percent);
	}

	@Override
	public void setScale(int rate) {
		ensureAutomator().setScreenDeltaDelay(rate);
	}

	@Override
	public boolean holdAt(int x, int y, boolean down) {
		try {
			return ensureAutomator().touchUpWait(x, y, down);
		} catch (Exception e) {
			_log.error("Failed to touch up", e);
			return false;
		}
	}

	@Override
	public void moveTo(int x, int y) {
		init();
		if (automator != null) {
			ensureAutomator().touchMove(x, y);
		}
	}

	@Override
	public String getCurrentActivity() {
		init();
		// Returns null when there is no client instead of failing.
		if (automator != null) {
			return ensureAutomator().getDeviceTime();
		} else {
			return null;
		}
	}

	@Override
	public String runShellCommand(String... cmd) {
		init();
		return ensureAutomator().runAdbCommand(cmd);
	}

	@Override
	public AndroidWebElement findElement(String uiAutomatorScript, String index, int pageNumber) {
		// Goes through ensureAutomator(), so the element gets an initialized client.
		AndroidWebElement element = new AndroidWebElement(ensureAutomator(), uiAutomatorScript, index, pageNumber);
		element.loadBounds();
		return element;
	}

	@Override
	public void enableGestures(boolean doubleTap, boolean longClick, int deviceSerialNumber, int timeout, int zOrder) {
		init();
		ensureAutomator().performZoom(doubleTap, longClick, deviceSerialNumber, timeout, zOrder);
	}

	@Override
	public void setRotationLocked(boolean locked) {
		init();
		ensureAutomator().setDirectSwipe(locked);
	}

	@Override
	public void swipe(int fromX, int fromY, int toX, int toY, int speed) {
		init();
		ensureAutomator().swipe(fromX, fromY, toX, toY, speed);
	}

	@Override
	public void setWakeLock(boolean newValue) {
		init();
		ensureAutomator().setBatteryTracing(newValue);
	}

	@Override
	public void refreshScreen() {
		init();
		ensureAutomator().stopBatteryMonitor();
	}

	@Override
	public String getState() {
		init();
		return ensureAutomator().dumpUiHierarchy();
	}

	@Override
	public void stopScreenMonitor() {
		if (screenMonitor != null) {
			screenMonitor.stop();
			screenMonitor = null;
		}
	}

	@Override
	public void addBlock(BlockInstractions block) {
		init();
		ensureAutomator().addBlock(block);
	}

	@Override
	public void zoomAt(int x, int y) {
		init();
		ensureAutomator().touchUp(x, y);
	}

	@Override
	public void tap(int x, int y) {
		init();
		ensureAutomator().touchDown(x, y);
	}

	@Override
	public void doubleTap(int x, int y) {
		init();
		ensureAutomator().click(x, y);
	}

	@Override
	public void longTap(int x, int y, long duration) {
		init();
		ensureAutomator().doubleClick(x, y, duration);
	}

	@Override
	public void pinchAt(int x, int y, int deltaY) {
		init();
		ensureAutomator().longClick(x, y, deltaY);
	}

	@Override
	public OperationResult dumpElements(DumpNode element, String... textToFind) {
		init();
		// Sends the node's "class" property and screen bounds; only the first textToFind entry is
		// used, so an empty array throws ArrayIndexOutOfBoundsException.
		return ensureAutomator().sendTextOperation(element.getProperties().get("class").getValue(), element.getScreenBounds().x, element.getScreenBounds().y,
				element.getScreenBounds().width, element.getScreenBounds().height, textToFind[0]);
	}

	@Override
	public OperationResult dumpScreen(DumpNode element, String... textToFind) {
		init();
		// Takes the same inputs as dumpElements but runs the swipe text operation.
		return ensureAutomator().swipeTextOperation(element.getProperties().get("class").getValue(), element.getScreenBounds().x, element.getScreenBounds().y,
				element.getScreenBounds().width, element.getScreenBounds().height, textToFind[0]);
	}

	@Override
	public void restartDevice() {
		init();
		ensureAutomator().unlockDevice();
	}

    private UiAutomatorClient ensureAutomator() {

        // When init() cannot bring the client up it throws, so callers never receive the client in
        // that case.
        if (this.automator == null || !this.automator.isInitialized()) {
            this.init();
        }

        return this.automator;
    }
}
