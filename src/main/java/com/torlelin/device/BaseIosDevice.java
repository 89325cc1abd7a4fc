package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.CannotEvaluateJSException;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.IosVersions;
import com.torlelin.device.ios.ScreenClientApi;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.appiphone.uinative.ElementHit;
import com.torlelin.image.agent.appiphone.uinative.NativeElementAccess;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.utils.ThreadWaits;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * Base of the iOS devices: the app device (appiphone) and the jailbroken device (iphone). Holds the
 * agent connection (injector), the usbmux bridge device (control object), the OS version and the
 * pacing of clicks.
 */
public abstract class BaseIosDevice extends AbstractDevice implements ExtendedDeviceController {

	protected static Logger _log = Logger.getLogger(BaseIosDevice.class);

	/** Least time in ms between the end of a click and the next one ("ios.click.interval"). */
	private static long clickInterval = 0;

	/**
	 * Zero, so the first click never waits for any realistic interval.
	 */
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
		// The deadline is fixed once and the bridge is polled every 500 ms, so the wait can run up
		// to 500 ms past it. A zero or negative timeout returns false without asking the bridge.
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

	/**
	 * Reads the shared interval used by every device. A missing property gives 0, and a non-number
	 * logs a warning and gives 0. A negative value parses and simply means no wait.
	 */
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
		// The interval counts from markClickTime, so callers mark after a click ends. Example:
		// last click at 1000, interval 300, now 1200 gives a 100 ms sleep.
		long left = lastClickTime + clickInterval - System.currentTimeMillis();
		if (left > 0) {
			ThreadWaits.sleep(left);
		}
	}

	protected void markClickTime() {
		lastClickTime = System.currentTimeMillis();
	}

	/** Whether the screen shows the device turned sideways, as the agent reports it. */
	@Override
	public boolean isLandscape() {
		// With no agent connected the screen counts as portrait.
		return injector != null && injector.isLandscape();
	}

	public void setWebviewReady(boolean ready) {
		webviewReady = ready;
	}

	/** Keys typed on the device window go to the agent. */
	@Override
	public boolean sendKey(KeyEvent event) {
		return injector != null && injector.onKeyEvent(event);
	}

	public InputListener getInputListener() {
		return injector;
	}

	/** Safari's WKWebView is dumped when the dump asks for Safari's web view. */
	public static boolean isWkWebView(DumpOptions dumpOptions) {
		return dumpOptions != null && "true".equals(dumpOptions.getOptionForName("safari.webview.include"));
	}

	/** Native element access over the device's current full dump: elements by class, their bounds and properties. */
	public NativeElementAccess createElementAccess() {
		// The full dump is taken once, here. The returned access reads this snapshot, not the live
		// screen, so take a new one after the UI changes.
		List<DumpNode> nodes = new ArrayList<>();
		collectNodes(dumpUi(DumpOptions.builder().fullDump(true).build()), nodes);
		return new NativeElementAccess() {
			@Override
			public List<ElementHit> findHits(String elementClass) {
				List<ElementHit> hits = new ArrayList<>();
				for (DumpNode node : ofClass(elementClass)) {
					ElementHit hit = new ElementHit();
					hit.rec = node.getVisibleBounds();
					// depth is the hit's order among the matches (0, 1, 2...), not its nesting
					// level in the tree.
					hit.depth = hits.size();
					hits.add(hit);
				}
				return hits;
			}

			@Override
			public String readAttribute(String elementClass, int index, String attribute) {
				List<DumpNode> found = ofClass(elementClass);
				// An index out of range gives null rather than an exception.
				return index >= 0 && index < found.size() ? found.get(index).getPropertyValue(attribute) : null;
			}

			private List<DumpNode> ofClass(String elementClass) {
				List<DumpNode> found = new ArrayList<>();
				for (DumpNode node : nodes) {
					// A null class matches nothing.
					if (elementClass != null && elementClass.equals(node.getPropertyValue("class")))
						found.add(node);
				}
				return found;
			}
		};
	}

	/**
	 * Parents are added before their children, so list order follows document order and the
	 * indexes above follow it too.
	 */
	private static void collectNodes(DumpNode node, List<DumpNode> nodes) {
		if (node == null)
			return;
		nodes.add(node);
		for (DumpNode child : node.getChildren())
			collectNodes(child, nodes);
	}

	/** The iOS web view classes the element classifier knows (tried when no built-in web view is found). */
	public Collection<String> getWebViewClassNames() {
		List<String> names = new ArrayList<>();
		for (Pair<DeviceType, String> entry : com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier.classRegistry
				.get(com.torlelin.image.agent.qtpaddin.MWebView.class).entries) {
			if (entry.getLeft() == DeviceType.IOS)
				names.add(entry.getRight());
		}
		return names;
	}

	/** The dump shows a WKWebView, whose content view is dumped instead of UIWebBrowserView. */
	public static boolean isWkWebView(DumpNode dump) {
		return dump != null && ElementFinder.getInstance()
				.findArray("//*[@class='WKContentView' or @class='WKWebView']", dump, true, false).length > 0;
	}

	/**
	 * The web view element of a "method=value" locator (such as class=WKContentView) at that index,
	 * looked up in the dump when one is given.
	 */
	public WebElement findWebElement(String locator, int index, String type, DumpNode dump) {
		// The limit of 2 keeps later '=' in the value: "class=a=b" gives method "class" and value
		// "a=b". A locator without '=' searches with an empty value.
		String[] by = locator.split("=", 2);
		WebElement found;
		// Callers only see NoWebViewExcption, both when the lookup throws (as its cause) and when
		// nothing matches.
		try {
			found = findElementWithDump(by[0], index, by.length > 1 ? by[1] : "", dump);
		} catch (Exception e) {
			throw new NoWebViewExcption(e);
		}
		if (found == null)
			throw new NoWebViewExcption(null);
		return found;
	}

	public WebElement findWebElement(String locator, int index, String type) {
		return findWebElement(locator, index, type, null);
	}

	/** The usbmux bridge device that the registry handed in as the control object, if any. */
	public IosDevice getIosBridge() {
		// A control object of any other type gives null.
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
	public boolean isInjectorOpen() {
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
		// A null or empty version is below every minimum, so features gated on the version stay
		// off until it is set.
		return version != null && !version.isEmpty() && IosVersions.versionNumber(version) >= minVersion;
	}

	/** From iOS 9 apps are launched by bundle id through the XCTest automation. */
	@Override
	public boolean supportsBundleLaunchOnDevice() {
		return isVersionAtLeast(9);
	}

	@Override
	public boolean supportsNonInstrumentedDump() {
		// Tied to the same iOS 9 threshold as bundle launch.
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
	public boolean isNonInstrumented() {
		// Same flag as isAutomation.
		return automated;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(LicenseFeature.IPHONE, "iOS");
	}

	/** The keyboard's area in this dump (the UIAKeyboard element), or null when no keyboard shows. */
	public ImageRegion findKeyboardRegion(DumpNode dump) {
		// Only the first keyboard found is used, in screen coordinates.
		DumpNode[] keyboards = dump == null ? null : ElementFinder.getInstance().findArray("//*[@class='UIAKeyboard']", dump, true, false);
		if (keyboards == null || keyboards.length == 0) {
			return null;
		}
		Rectangle r = keyboards[0].getScreenBounds();
		return ImageRegion.newBuilder().withPositionXY(r.x, r.y).withWidth(r.width).withHeight(r.height).build();
	}

	@Override
	public void searchAndOpen(String text, boolean open) {
		// Going home first makes the swipe start on the home screen. On a 750x1334 screen the drag
		// runs from (375, 333) to (375, 667).
		performGesture("{HOME}", null, -1, true, 0, 0);
		java.awt.Dimension size = getScreenSize();
		// A swipe down from the upper part of the home screen shows the search field.
		drag(100, size.width / 2, size.height / 4, size.width / 2, size.height / 2, 500L);
		performGesture(text + (open ? "{ENTER}" : ""), null, -1, true, 0, 0);
	}

	@Override
	public void launchElement(String target) {
		performGesture("{HOME}", null, -1, true, 0, 0);
	}

	/** The device's web inspector (Safari's tabs), or null when it has none. */
	protected ScreenClientApi getWebClient() {
		return null;
	}

	private ScreenClientApi requireWebClient() {
		ScreenClientApi client = getWebClient();
		// An inspector that is no longer alive is treated the same as none.
		if (client == null || !client.isAlive())
			throw new CannotEvaluateJSException("no web inspector connection");
		return client;
	}

	/** The tab's page is the one on screen, as its document says; CannotEvaluateJSException when no script runs. */
	public boolean isTabVisible(Integer tab) {
		return "visible".equals(requireWebClient().sendRequest("document.visibilityState", tab, 10000));
	}

	/** Without scripts nothing more tells whether the tab shows: the earlier answer stands. */
	static boolean checkTabFallback(BaseIosDevice device, Integer tab, boolean found) {
		return found;
	}

	static void closeTab(BaseIosDevice device, Integer tab) {
		// Throws CannotEvaluateJSException when there is no live inspector.
		device.requireWebClient().sendRequest("window.close()", tab, 10000);
	}

	/** The web inspector's tabs listed again (id to title and url); none without an inspector. */
	public Map<Integer, Pair<String, String>> resetTabs() {
		ScreenClientApi client = getWebClient();
		// A fresh TreeMap gives the caller its own map sorted by tab id, which openNextTab removes
		// entries from.
		return client == null || !client.isAlive() ? new TreeMap<>() : new TreeMap<>(client.getCacheEntries());
	}

	/** The next tab to search after the given one (the first when null), taken off the tabs left; null when none is left. */
	static Integer openNextTab(BaseIosDevice device, DumpNode node, Integer after, Map<Integer, Pair<String, String>> tabs) {
		// The loop runs over a copy because tabs is changed inside it. Ascending ids mean the
		// smallest id above after comes next: tabs {3, 7, 9} with after 5 returns 7 and leaves {3,
		// 9}.
		for (Integer tab : new TreeMap<>(tabs).keySet()) {
			if (after == null || tab > after) {
				tabs.remove(tab);
				return tab;
			}
		}
		return null;
	}
}
