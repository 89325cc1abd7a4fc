package com.torlelin.device;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosVersions;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.ThreadWaits;

import java.awt.event.KeyEvent;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Base of the iOS devices: the app device (appiphone) and the jailbroken device (iphone). Holds the
 * agent connection (injector), the usbmux bridge device (control object), the OS version and the
 * pacing of clicks.
 */
public abstract class BaseIosDevice extends AbstractDevice implements ExtendedDeviceController {

	protected static Logger _log = Logger.getLogger(BaseIosDevice.class);

	/** Least time in ms between the end of a click and the next one ("ios.click.interval"). */
	private static long clickInterval = 0;

	private long lastClickTime = 0;

	protected AbstractIPhoneAgent injector;

	protected boolean webviewReady = false;

	public boolean trackingEnabled = false;

	protected boolean doubleHomeEnabled = false;

	private boolean automated = false;

	private String version;

	public BaseIosDevice(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	/** Unlocks the screen; true when the device ends unlocked. */
	protected abstract boolean unlockDevice();

	/** Opens the browser (Safari or the instrumented browser) on the device. */
	protected abstract void launchBrowser(boolean relaunch);

	/** Waits up to timeoutMs for the usbmux bridge to report the device connected. */
	@Override
	protected boolean startDevice(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (isOnline())
				return true;
			ThreadWaits.sleep(500L);
		}
		return false;
	}

	/** Launches the app with this bundle id through the device's instruments; true when it started. */
	protected boolean launchApp(String bundleId) {
		return IosDeviceManager.launchApplication(bundleId, getDeviceInfo().getSerialNumber());
	}

	/** The bundle id of a cloud application, looked up by its name on the cloud. */
	protected String resolveCloudBundleId(String appName) {
		return CloudEvent.getForCurrentUser().getBundleId(appName, null);
	}

	public static void loadClickInterval() {
		String value = AppConfiguration.getInstance().getProperty("ios.click.interval");
		try {
			clickInterval = value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			_log.warn("Bad ios.click.interval: " + value);
			clickInterval = 0;
		}
	}

	/** Waits until the click interval has passed since the last click. */
	protected void waitClickInterval() {
		long left = lastClickTime + clickInterval - System.currentTimeMillis();
		if (left > 0) {
			ThreadWaits.sleep(left);
		}
	}

	protected void markClickTime() {
		lastClickTime = System.currentTimeMillis();
	}

	/** Whether the screen shows the device turned sideways, as the agent reports it. */
	public boolean isLandscape() {
		return injector != null && injector.isLandscape();
	}

	/** Device's orientation question ("orientation" is Landscape when true). */
	@Override
	public boolean isVisible2() {
		return isLandscape();
	}

	public void setWebviewReady(boolean ready) {
		webviewReady = ready;
	}

	/** Keys typed on the device window go to the agent. */
	public boolean handleKeyEvent(KeyEvent event) {
		return injector != null && injector.onKeyEvent(event);
	}

	public InputListener getInputListener() {
		return injector;
	}

	/** Safari's WKWebView is dumped when the dump asks for Safari's web view. */
	public static boolean isWkWebView(DumpOptions dumpOptions) {
		return dumpOptions != null && "true".equals(dumpOptions.getOptionForName("safari.webview.include"));
	}

	/** The usbmux bridge device that the registry handed in as the control object, if any. */
	public IosDevice getIosBridge() {
		return controlObject instanceof IosDevice ? (IosDevice) controlObject : null;
	}

	@Override
	public AbstractIPhoneAgent getAgentInfo() {
		return injector;
	}

	@Override
	public AbstractDevice getAutomationInjector() {
		return this;
	}

	@Override
	public boolean isRunning2() {
		return injector != null && !injector.closed();
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	/** Compares the OS version as IosVersions reads it ("8.4.1" is 8.41); unknown is not at least anything. */
	@Override
	public boolean isVersionAtLeast(double minVersion) {
		return version != null && !version.isEmpty() && IosVersions.versionNumber(version) >= minVersion;
	}

	/** From iOS 9 apps are launched by bundle id through the XCTest automation. */
	@Override
	public boolean supportsBundleLaunchOnDevice() {
		return isVersionAtLeast(9);
	}

	@Override
	public boolean supportsNonInstrumentedDump() {
		return supportsBundleLaunchOnDevice();
	}

	@Override
	public void setAutomated(boolean newValue) {
		automated = newValue;
	}

	public boolean isAutomation() {
		return automated;
	}

	/** Non-instrumented (automation) mode, as set through setAutomated. */
	@Override
	public boolean isInstalled3() {
		return automated;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(LicenseFeature.IPHONE, "iOS");
	}

	@Override
	public void setRecording(boolean newVal) {
		setRecording2(newVal);
	}
}
