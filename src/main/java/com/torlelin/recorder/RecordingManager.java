/*
 * Runs a recording session. It picks a target (a device or the desktop), readies the device and
 * may launch an app, then wires a device screen session, a mouse event buffer and a screen
 * recorder thread together. beginRecording gets settings from a dialog or from the selected
 * capabilities, shows a progress dialog and runs startRecording on a RecordingWorker, blocking
 * until that returns the device kind. stopAndCollect tears down the three shared session fields
 * and returns the buffered events. The single instance registers itself as the current
 * RecordingState and as a device listener, which reads its device field.
 */
package com.torlelin.recorder;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.WindowsDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.LaunchFailException;
import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.image.agent.appium.CapabilityManager;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;

import imagestudio.Dialogs;
import imagestudio.DeviceSelectionDialog;
import imagestudio.ProgressDialog;
import imagestudio.actions.DeviceWaits;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.RecordingPanel;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class RecordingManager implements RecordingState {
	/**
	 * Created eagerly when the class loads, so the constructor's two registrations happen once,
	 * before any caller reaches getInstance.
	 */
	private static RecordingManager instance = new RecordingManager();
	/**
	 * This field and the next two are set together by each start path and cleared together by
	 * stopAndCollect; the session feeds its events to both the buffer and the screen recorder.
	 */
	private MouseEventBuffer recordBuffer = null;
	private Recorder session = null;
	private ScreenRecorderThread screenRecorder = null;
	private static final Logger _log = Logger.getLogger(RecordingManager.class);
	private AbstractDevice device;
	/**
	 * True only when recording started in outside-app mode, where no application is launched; each
	 * startRecording resets it.
	 */
	private boolean finished = false;
	private boolean recording = false;
	private String application = null;

	private RecordingManager() {
		RecordingHolder.setCurrent(this);
		DeviceManager.getInstance().addListener(new RecordingDeviceListener(this));
	}

	public static RecordingManager getInstance() {
		return instance;
	}

	/**
	 * Turns settings into a started session and returns the kind of device recorded, or null when
	 * no device is given. A device object leads to a device launch, and the string "desktop"
	 * starts a desktop process recording at once and returns UNKNOWN. Otherwise the application
	 * name decides the mode: browser choices build a prefixed address, continue choices launch
	 * nothing, the desktop choice sets an empty target, and any other name is used as the target
	 * as it stands.
	 */
	com.torlelin.imagestudio.model.DeviceType startRecording(RecordingSettings params) {
		String continueMode = null;
		Object obj = params.getDevice();
		// Both flags are set before the null check, so a call with no device still leaves
		// recording true.
		finished = false;
		recording = true;
		if (obj == null) {
			return null;
		}
		AbstractDevice dev = null;
		if (obj instanceof AbstractDevice) {
			dev = (AbstractDevice) obj;
			device = dev;
		} else if ("desktop".equalsIgnoreCase(String.valueOf(obj))) {
			session = new ProcessRecorder();
			recordBuffer = new MouseEventBuffer();
			screenRecorder = new ScreenRecorderThread(WindowsDevice.getInstance(), false);
			screenRecorder.startCapture();
			session.setEventSink(screenRecorder);
			session.addListeners(recordBuffer, screenRecorder);
			session.start(false, false);
			return com.torlelin.imagestudio.model.DeviceType.UNKNOWN;
		} else {
			dev = null;
			device = dev;
		}
		application = params.getApplication();
		boolean isChrome = (application.equalsIgnoreCase("Chrome (Android 4.1 or higher)")
				|| application.equalsIgnoreCase("chrome"));
		boolean isSafari = (application.equalsIgnoreCase("Safari (iOS 7 or higher)")
				|| application.equalsIgnoreCase("safari"));
		boolean isContinueChrom = (application.equalsIgnoreCase(DeviceSelectionDialog.CONTINUE_APP)
				|| application.equalsIgnoreCase("Continue Chrome")
				|| application.equalsIgnoreCase("Continue Safari"));
		// When StudioConfig.tmOnlyMode is set, whether a Chrome or Safari session continues comes
		// from the settings rather than from the application name.
		if (StudioConfig.tmOnlyMode && (isChrome || isSafari)) {
			isContinueChrom = params.isContinue();
		}
		boolean isWebApp = false;
		// web address with its browser prefix
		String appPath = null;
		// application handed to the launch
		String target = null;
		if (application.equalsIgnoreCase(DeviceSelectionDialog.EXPERIBROWSER_APP) || isChrome || isSafari
				|| isContinueChrom) {
			String URL = params.getUrl();
			if (URL != null && !URL.toLowerCase().startsWith("http://") && !URL.toLowerCase().startsWith("https://")) {
				URL = "http://" + URL;
			}
			isWebApp = true;
			// Only a fresh browser session remembers the address and builds a prefixed launch
			// path. Continue modes leave both appPath and target null, so nothing is launched.
			if (!isContinueChrom) {
				DeviceSelectionDialog.rememberUrl(URL);

				if (isChrome) {
					appPath = "chrome:" + URL;
				} else if (isSafari) {
					appPath = "safari:" + URL;
				} else {
					appPath = "experibrowser:" + URL;
				}

				target = appPath.toString();
			} else {
				if (isContinueChrom) {
					continueMode = DeviceSelectionDialog.CONTINUE_APP;
				}
				appPath = null;
				target = null;
			}
		} else if (application.equalsIgnoreCase(DeviceSelectionDialog.DESKTOP_APP)) {
			target = "";
			continueMode = DeviceSelectionDialog.DESKTOP_APP;
		} else {
			target = application.toString();
		}
		boolean isDymanic = params.isDynamic();
		boolean relaunch = !params.isContinue();
		// Outside-app mode marks the session finished and passes a null target, so no application
		// is opened but the screen session still starts.
		if (params.isOutsideApp()) {
			finished = true;
			return launchRecording(dev, null, appPath, isWebApp, isDymanic, continueMode, relaunch,
					params.isInstrumented());
		}
		// The native-app choice records whatever is on screen, with no launch and no readiness
		// wait.
		if (DeviceSelectionDialog.NATIVE_APP.equalsIgnoreCase(target)) {
			return startOnDevice(dev);
		}
		// target fills launchRecording's appPath parameter, and the prefixed address fills its URL
		// parameter.
		return launchRecording(dev, target, appPath, isWebApp, isDymanic, continueMode, relaunch,
				params.isInstrumented());
	}

	@Override
	public boolean isFinished() {
		return this.finished;
	}

	@Override
	public boolean isRecording() {
		return this.recording;
	}

	@SneakyThrows
	public com.torlelin.imagestudio.model.DeviceType beginRecording() {
		if (session != null) {
			session.kill();
		}
		Collection<Device> devices = DeviceManager.getInstance().getDevices();
		ArrayList<Object> backendDevices = new ArrayList<Object>();
		for (Device device : devices) {
			// Streaming devices are offered except Android emulators; a real Android device or a
			// non-Android emulator passes this test.
			if (device.isStreaming() && ((!device.isEmulator() || device.getDeviceType() != DeviceType.ANDROID))) {
				backendDevices.add(device);
			}
		}
		SettingsSource source = null;
		// The "desktop" choice is added only when neither manualMode nor tmOnlyMode is set.
		if (!StudioConfig.manualMode) {
			if (!StudioConfig.tmOnlyMode) {
				backendDevices.add("desktop");
			}
		}
		// In tmOnlyMode no dialog appears: the device and app come from the CapabilityManager
		// selections, and each failed check shows a message and returns null.
		if (StudioConfig.tmOnlyMode) {
			RecordingSettings params = new RecordingSettings();
			Device device = CapabilityManager.MANAGER.getDeviceSelector().getDevice();
			if (device == null) {
				Dialogs.showMessage("Please select a device.", "Recording");
				return null;
			}
			// A remote device must accept having auto refresh turned off; if setAutoRefresh(false)
			// returns false, the user is told to reserve it.
			if (device.getDeviceInfo().isRemote() && !device.setAutoRefresh(false)) {
				Dialogs.showMessage("The selected device need to be reserved", "Recording");
				return null;
			}

			if (device.getStatus() != DeviceStatus.Ready && device.getStatus() != DeviceStatus.Open) {
				Dialogs.showMessage("Please select a device that is ready.", "Recording");
				return null;
			}

			AppPackage app = CapabilityManager.MANAGER.getSelectedApp();
			if (app == null) {
				Dialogs.showMessage("Please select an applicaiton.", "Recording");
				return null;
			}
			params.setUrl((String) CapabilityManager.MANAGER.getCapability(app, CapabilityKey.URL));
			params.setDevice(device);
			params.setDynamic(true);
			params.setInstrumented(CapabilityManager.MANAGER.isCapabilityEnabled(app, CapabilityKey.INSTRUMENT));
			params.setContinueRecording(CapabilityManager.MANAGER.isCapabilityEnabled(app, CapabilityKey.NO_RESET));
			params.setApplication(app.toString());
			// An app whose name is "no.app" selects outside-app mode.
			params.setOutsideApp("no.app".equals(app.getAppName()));
			source = new SettingsHolder(this, params);
		} else {
			DeviceSelectionDialog dlg = new DeviceSelectionDialog(backendDevices.toArray());
			dlg.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
			dlg.setVisible(true);
			if (dlg.isCancelled()) {
				return null;
			}
			source = dlg;
		}

		final ProgressDialog dlg = new ProgressDialog(ApplicationController.getInstance().getFrame(), true, false);
		dlg.setTitle("Preparing For Recording...");
		dlg.setIndeterminate(true);
		dlg.showProgress();
		// The progress dialog is shown later on the event thread so that this method can go on and
		// start the worker; the worker disposes the dialog in done.
		SwingUtilities.invokeLater(new ShowRecordingDialogTask(this, dlg));
		RecordingSettings overridedParams = source.getSettings();
		RecordingWorker prep = new RecordingWorker(this, dlg, overridedParams);
		System.err.println(overridedParams);
		prep.execute();
		// get blocks this thread until startRecording has returned on the worker thread.
		return prep.get();
	}

	/**
	 * Ends the current session and returns the events the mouse buffer gathered, or an empty array
	 * when there is no buffer. The screen recorder is stopped first, which joins its thread, and
	 * then the session is killed. Afterwards all three session fields are null, so the next start
	 * builds new ones. The finished flag is left unchanged.
	 */
	public RecordedEvent[] stopAndCollect() {
		ScriptBuilder.getInstance().setShortDescription(Resources.getString("start.Record.Action.text"));
		device = null;
		recording = false;
		if (screenRecorder != null) {
			screenRecorder.stopCapture();
		}
		if (session != null) {
			// A session that is also a recording panel has its options deactivated before it is
			// killed.
			if (session instanceof RecordingPanel && ((RecordingPanel) session).getOptions() != null) {
				((RecordingPanel) session).getOptions().setActive(false);
			}
			session.kill();
		}
		RecordedEvent[] ret = new RecordedEvent[0];
		if (recordBuffer != null) {
			ret = recordBuffer.drainEvents();
		}
		session = null;
		recordBuffer = null;
		screenRecorder = null;
		return ret;
	}

	/**
	 * Waits up to 10000 ms for the device to be ready, unless it is a Windows Phone device or is
	 * already open, and then launches on the matching platform and returns its device kind.
	 * Android is checked first, then iOS, then Windows Phone. Any other device type ends in a
	 * RuntimeException.
	 */
	private com.torlelin.imagestudio.model.DeviceType launchRecording(AbstractDevice device, final String appPath,
			String URL, boolean isWebApp, boolean isDynamic, String continueMode, boolean relaunch,
			boolean instrument) {
		if (!(device instanceof WPDeviceImpl)) {
			if (device.getStatus() != DeviceStatus.Open) {
				DeviceWaits.waitForReady(device, 10000);
			}
		}

		if (device instanceof BaseDevice2) {
			BaseDevice2 androidDevice = (BaseDevice2) device;
			launchAndroid(androidDevice, appPath, URL, isWebApp, isDynamic, relaunch, instrument);
			return com.torlelin.imagestudio.model.DeviceType.ANDROID;
		}

		if (device instanceof BaseIosDevice) {
			launchIphone((BaseIosDevice) device, appPath, URL, isWebApp, isDynamic, relaunch);
			return com.torlelin.imagestudio.model.DeviceType.IPHONE;
		}

		if (device instanceof WPDeviceImpl) {
			launchWindowsPhone((WPDeviceImpl) device, appPath, URL, isWebApp, isDynamic, continueMode, relaunch);
			return com.torlelin.imagestudio.model.DeviceType.WINDOWS_PHONE;
		}
		throw new RuntimeException("This device doesn't support native recording");
	}

	/**
	 * Reports the problem and throws a user-input InternalException when the Windows Phone device
	 * has no instrumented app running; otherwise it waits up to 10000 ms for the device to be
	 * ready.
	 */
	private void ensureInstrumented(AbstractDevice device) {
		WPDeviceImpl pdevice = (WPDeviceImpl) device;
		if (!pdevice.hasInstrumentedApp(true)) {
			final String message = "Cannot start recording. No instrumented application is running on device: "
					+ ((WPDeviceImpl) device).getDeviceInfo().getName();
			Reporter.reportError(message, "Start Recording");
			throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
		}
		DeviceWaits.waitForReady(device, 10000);
	}

	/**
	 * Records the device screen as it is, launching nothing, and returns the device model, or null
	 * when there is no device. A Windows Phone device must already be running an instrumented app.
	 */
	private com.torlelin.imagestudio.model.DeviceType startOnDevice(AbstractDevice device) {
		if (device != null) {
			if (device instanceof WPDeviceImpl) {
				ensureInstrumented(device);
			}
			session = device.getScreenState();
			recordBuffer = new MouseEventBuffer();
			// The recorder thread is started before it becomes the session's event sink and
			// listener, and the session starts last; every start path uses this same order.
			screenRecorder = new ScreenRecorderThread(device, true);
			screenRecorder.startCapture();
			session.setEventSink(screenRecorder);
			session.addListeners(recordBuffer, screenRecorder);
			session.start(false, false);
			device.setRecording(true);
			return device.getDeviceModel();
		}
		return null;
	}

	/**
	 * Opens the web address or launches the app on an iOS device, then starts the screen session.
	 * A web app with no address launches nothing.
	 */
	private void launchIphone(BaseIosDevice iphoneDevice, final String appPath, String URL, boolean isWebApp,
			boolean isDynamic, boolean relaunch) {
		final boolean internalApp = false;
		boolean isNativeApp = true;
		String intent = appPath;
		try {
			if (isWebApp) {
				if (URL != null) {
					iphoneDevice.checkState(URL, relaunch, true);
				}
			} else if (intent != null && !intent.isEmpty()) {
				try {
					iphoneDevice.invoke(intent,
							ArgumentMap.create().put("instrumented", true).put("relaunch", relaunch));
				} catch (LaunchFailException e) {
					// A failed named launch is logged and retried once with the target prefixed by
					// "task:"; an error in the retry falls to the outer catch.
					_log.warn("Could not launch " + intent + ", will try direct API");
					iphoneDevice.invoke("task:" + intent,
							ArgumentMap.create().put("instrumented", true).put("relaunch", relaunch));
				}
			}
		} catch (Exception e) {
			// Any launch error is reported to the user and rethrown as a RuntimeException, so the
			// screen session is not started.
			Reporter.reportError(Resources.getString("startRecording.appIsNotInstalled.message"),
					Resources.getString("startRecording.Dialog.title"));
			throw new RuntimeException("Failed to launch application: " + e.getMessage());
		}
		session = iphoneDevice.getScreenState();
		recordBuffer = new MouseEventBuffer();
		screenRecorder = new ScreenRecorderThread(iphoneDevice, true);
		screenRecorder.startCapture();
		session.setEventSink(screenRecorder);
		session.addListeners(recordBuffer, screenRecorder);
		session.start(true, isDynamic);
		// With a non-empty target, a Launch event naming it is passed to the session after it
		// starts, as if it had been recorded.
		if (isNativeApp && (!(intent == null) && !intent.equals(""))) {
			RecordedEvent iosReq = new RecordedEvent();
			iosReq.eventType = RecordEventType.Launch;
			iosReq.activityName = intent;
			session.handleEvent(iosReq);
		}
		iphoneDevice.setRecording(true);
		iphoneDevice.openDevice();
	}

	/**
	 * Launches the target only when it is not running or a relaunch was asked for; an app that is
	 * already running is just waited on. Without a target, the desktop and continue modes require
	 * an instrumented app to be running.
	 */
	private void launchWindowsPhone(WPDeviceImpl device, final String appPath, String URL, boolean isWebApp,
			boolean isDynamic, String continueMode, boolean relaunch) {
		final WPDeviceImpl phone = device;
		String intent = appPath;
		boolean handleLaunch = false;
		if (intent != null && !intent.isEmpty()) {
			if (!device.isAppRunning(intent) || relaunch) {
				launchApp(phone, intent, isWebApp, URL, relaunch);
				handleLaunch = true;
			} else {
				DeviceWaits.waitForReady(device, 10000);
			}
		} else {
			if (DeviceSelectionDialog.DESKTOP_APP.equals(continueMode)
					|| DeviceSelectionDialog.CONTINUE_APP.equals(continueMode)) {
				ensureInstrumented(device);
			}
		}
		session = phone.getScreenState();
		recordBuffer = new MouseEventBuffer();
		screenRecorder = new ScreenRecorderThread(phone, true);
		screenRecorder.startCapture();
		session.setEventSink(screenRecorder);
		session.addListeners(recordBuffer, screenRecorder);
		session.start(true, isDynamic);
		// The Launch event is fed only when a launch actually happened, unlike the Android and iOS
		// paths, which add it for any non-empty target.
		if (handleLaunch) {
			RecordedEvent iosReq = new RecordedEvent();
			iosReq.eventType = RecordEventType.Launch;
			iosReq.activityName = intent;
			session.handleEvent(iosReq);
		}
		phone.setRecording(true);
	}

	/**
	 * For a native target it first offers to install a missing package. Then it launches a
	 * non-empty target, starts the screen session and feeds in a Launch event naming the target.
	 */
	private void launchAndroid(final BaseDevice2 device, final String appPath, String URL, boolean isWebApp, boolean isDynamic,
			boolean relaunch, boolean instrument) {
		if (!isWebApp) {
			if (appPath != null) {
				if (!appPath.isEmpty()) {
					installIfMissing(device, appPath);
				}
			}
		}

		if (appPath != null && !appPath.isEmpty()) {
			launchAppRelaunch(device, appPath, isWebApp, URL, relaunch, instrument);
		}
		session = device.getScreenState();
		recordBuffer = new MouseEventBuffer();
		screenRecorder = new ScreenRecorderThread(device, true);
		screenRecorder.startCapture();
		session.setEventSink(screenRecorder);
		session.addListeners(recordBuffer, screenRecorder);
		session.start(true, isDynamic);
		if (!(appPath == null) && !appPath.equals("")) {
			RecordedEvent androidReq = new RecordedEvent();
			androidReq.eventType = RecordEventType.Launch;
			androidReq.activityName = appPath;
			session.handleEvent(androidReq);
		}
		device.setRecording(true);
	}

	/**
	 * Drops a "cloud:" prefix and checks the output of "pm list packages" (with a 10000 ms
	 * timeout) for the part of the target before the first slash; for example,
	 * "cloud:com.a.b/.Main" is checked as "com.a.b". If the package is absent and the user agrees,
	 * InstallAppWorker installs it while this thread blocks on get. A null shell response skips
	 * the check.
	 */
	@SneakyThrows
	private void installIfMissing(final BaseDevice2 device, String appPath) {
		if (appPath == null) {
			return;
		}
		String response = device.runShellWithTimeout("pm list packages", 10000);
		if (appPath.startsWith("cloud:")) {
			appPath = appPath.substring("cloud:".length());
		}
		if (response != null && !response.contains(appPath.split("/")[0])) {
			if (Reporter.isReported("This application is not installed on the device. Try installing it?",
					"Application is not installed")) {
				ProgressDialog dlg = new ProgressDialog((Window) device.getScreenState(), true, false);
				dlg.setIndeterminate(true);
				dlg.setTitle("Install application...");
				final String app = appPath;
				// The repository lookup uses the name with the cloud prefix already removed.
				AppPackage application = AppRepository.getInstance().findByName(app);
				dlg.setIndeterminate(true);
				// Shown later on the event thread so that the worker can start now; the worker
				// disposes the dialog in done.
				SwingUtilities.invokeLater(new ShowInstallDialogTask(this, dlg));

				final InstallAppWorker worker = new InstallAppWorker(this, dlg, device, application);
				worker.execute();
				worker.get();
			}
		}
	}

	/**
	 * Waits for the device to be ready, then opens the address for a web app or invokes the target
	 * as an instrumented launch. An InterruptedException is absorbed and the method returns
	 * normally; any other error is reported and rethrown as a RuntimeException.
	 */
	private void launchApp(AbstractDevice device, final String titleOrApp, boolean isWebApp, String URL,
			boolean relaunch) {
		try {
			DeviceWaits.waitForReady(device, 10000);
			if (isWebApp) {
				if (URL != null) {
					device.checkState(URL, relaunch, true);
				}
			} else if (titleOrApp != null) {
				device.invoke(titleOrApp,
						ArgumentMap.create().put("instrumented", true).put("relaunch", relaunch));
			}
		} catch (Exception e) {
			if (!(e instanceof InterruptedException)) {
				Reporter.reportError("Failed to launch the application: " + titleOrApp, "Recording");
				throw new RuntimeException("Failed to launch the application: " + e.getMessage());
			}
		}
	}

	/**
	 * Android launch step that skips the launch when the wanted app is already in front and no
	 * relaunch was asked for. In tmOnlyMode the instrumented argument follows the settings;
	 * otherwise it is always true. It ends with a wait of up to 10000 ms for readiness.
	 */
	private void launchAppRelaunch(AbstractDevice device, final String titleOrApp, boolean isWebApp, String URL,
			boolean relaunch, boolean instrument) {
		try {
			if (!(device instanceof WPDeviceImpl)) {
				if (device.getStatus() != DeviceStatus.Open) {
					DeviceWaits.waitForReady(device, 10000);
				}
			}
			if (isWebApp) {
				if (URL != null) {
					device.checkState(URL, relaunch, true);
				}
			} else if (titleOrApp != null) {
				if (StudioConfig.tmOnlyMode) {
					device.invoke(titleOrApp,
							ArgumentMap.create().put("instrumented", instrument).put("relaunch", relaunch));
				} else {
					// If waitForDevice(1000) returns false, the foreground check is skipped and
					// the target is launched directly.
					if (!((BaseDevice2) device).waitForDevice(1000)) {
						device.invoke(titleOrApp,
								ArgumentMap.create().put("instrumented", true).put("relaunch", relaunch));
					} else {
						boolean needLaunch = true;
						String currentActivity = ((BaseDevice2) device).getCurrentActivity();
						if (currentActivity != null && !currentActivity.isEmpty()) {
							// Example: the current activity "com.a.b/.Main" gives the package
							// "com.a.b"; the target "com.a.b/.Other" contains it, so the app
							// counts as already running.
							if (titleOrApp.contains(currentActivity.split("/")[0])) {
								needLaunch = false;
							}
						}
						if (!needLaunch && !relaunch) {
							// do nothing
						} else {
							device.invoke(titleOrApp,
									ArgumentMap.create().put("instrumented", true).put("relaunch", relaunch));
						}
					}
				}
			}
			DeviceWaits.waitForReady(device, 10000);
		} catch (Exception e) {
			// An interrupt ends the method quietly. An InternalException is reported with its own
			// message and rethrown unchanged, and other errors are wrapped in a RuntimeException.
			if (!(e instanceof InterruptedException)) {
				if (e instanceof InternalException) {
					Reporter.reportError("Failed to launch the application, " + e.getMessage(), "Recording");
					throw e;
				} else {
					Reporter.reportError("Failed to launch the application: " + titleOrApp, "Recording");
					throw new RuntimeException("Failed to launch the application: " + e.getMessage());
				}

			}
		}
	}

	/**
	 * Null after stopAndCollect; the desktop start path leaves this value unchanged.
	 */
	public AbstractDevice getDevice() {
		return device;
	}

	@Override
	public String getApplication() {
		return application;
	}

}
