package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.StubDevice;
import com.torlelin.device.UiPortSelector;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.wp.WPDeviceClient;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.wp.elements.WPElement;
import com.torlelin.imagestudio.model.TaskTimer;
import com.torlelin.licenseutil.LicenseFeature;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.xml.sax.InputSource;

/**
 * A Windows Phone device or emulator. Commands go as JSON over HTTP to the agent at the device's
 * address on the port of the setting wp.agent.port; the screen comes as a stream from the port of
 * wp.screen.port (local devices) or from the cloud agent's service (remote devices).
 */
public class WPDeviceImpl extends StubDevice implements WPDevice {
	private static final Logger log = Logger.getLogger(WPDeviceImpl.class);
	/**
	 * Read on each call; Integer.getInteger gives 31313 when the property is missing or not a
	 * number.
	 */
	static int screenPort() {
		return Integer.getInteger("wp.screen.port", 31313);
	}
	/**
	 * One Gson serves all devices; Gson instances are thread-safe.
	 */
	private static final Gson gson = new Gson();

	/**
	 * Volatile as isConnected and isReady can be called from other threads.
	 */
	private volatile boolean connected = false;
	private ScreenReader screenReader;
	private Dimension screenSize = null;
	private WPOrientation orientation = WPOrientation.PORTRAIT;
	/**
	 * A no-op starter by default, so getDump can time itself before setStarter is called.
	 */
	private TaskTimer starter = new NoOpModelStarter();
	private boolean nonInstrumentedMode = false;
	/**
	 * Only "false" or "disable", in any case, turn the UI automation dump off; any other value
	 * keeps it on.
	 */
	private String nonInstrumentedObjects = "true";
	private double scale = 1;
	private WPNode displayPage;
	private WPNode currentPage;
	private int viewWidth;
	private int pivotIndex;
	private List<WebElement> elements = new ArrayList<>();

	public WPDeviceImpl(DeviceInfo info) {
		super(info.getSerialNumber());
		deviceInfo = info;
	}

	public WPDeviceImpl(WPDeviceMsg phone) {
		// The serial comes from getSerialNumber, while the id is stored apart as the WP
		// identifier.
		this(new DeviceInfo(phone.getName(), getSerialNumber(phone), DeviceType.WP8).withEmulator(phone.isEmulator()));
		deviceInfo.setWpIdentifier(phone.getId());
	}

	public WPDeviceImpl(CloudServerDeviceInfo info) {
		this(new DeviceInfo(info.getName(), info.getDeviceId(), DeviceType.WP8));
	}

	/**
	 * A device is known by its CoreCon guid, which the USB tools report too; its id stands in
	 * when it has none.
	 */
	public static String getSerialNumber(WPDeviceMsg phone) {
		// An empty guid counts as missing.
		return phone.getCoreConGuid() != null && !phone.getCoreConGuid().isEmpty() ? phone.getCoreConGuid() : phone.getId();
	}

	String address() {
		// A null or empty address falls back to the manager's host.
		return deviceInfo.getAddress() == null || deviceInfo.getAddress().isEmpty() ? WPDeviceManager.host() : deviceInfo.getAddress();
	}

	WPGeneralMsg send(String uri, WPCommandData data) {
		// Null data is sent as an empty JSON object "{}".
		String reply = WPDeviceClient.getInstance().sendCommand(address(), uri, data == null ? "{}" : gson.toJson(data), WPDeviceManager.port());
		WPGeneralMsg msg = gson.fromJson(reply, WPGeneralMsg.class);
		// Gson returns null for an empty reply, so that counts as no reply and throws.
		if (msg == null)
			throw new InternalException(null, "No reply from Windows Phone device to " + uri, InternalException.DEVICE_INTERACTION);
		return msg;
	}

	/**
	 * An error reply is logged and gives false; no reply at all still throws.
	 */
	private boolean succeeded(String uri, WPCommandData data) {
		WPGeneralMsg msg = send(uri, data);
		if (msg.isError())
			log.warn("Windows Phone " + uri + " failed: " + msg.getValue());
		return !msg.isError();
	}

	@Override
	public String getDeviceScheme() {
		return "wp:";
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WP8;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(LicenseFeature.WINDOWS_PHONE, "Windows Phone");
	}

	@Override
	public boolean isAvailable() {
		// Any failure of the check, of whatever type, means not available.
		try {
			WPDeviceClient.getInstance().checkConnectivity(address(), WPDeviceManager.port());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void connect() {
		connected = isAvailable();
	}

	@Override
	public boolean startDevice(long timeout) {
		connect();
		// The reader is made once and kept until close; a second start reuses it.
		if (connected && screenReader == null) {
			// Remote devices read through the cloud agent's service, local ones from the screen
			// port at the device's address.
			screenReader = deviceInfo.isRemote() ? new WPScreenReaderImpl(this, getDevicesService((int) timeout))
					: new WPScreenReaderLocal(address(), screenPort(), deviceInfo, this);
			screenReader.init();
		}
		return connected;
	}

	/** Opens the phone's window through its UI port, so that the window is the device's window. */
	void openWindow() {
		switchMode(new UiPortSelector().getFactory(this));
	}

	@Override
	public void close() {
		// Dropping the reader lets a later startDevice make a new one.
		if (screenReader != null) {
			screenReader.close();
			screenReader = null;
		}
		connected = false;
		super.close();
	}

	@Override
	public DeviceFrame createScreen(boolean imageRequestOnly) {
		// Before start or after close there is no frame.
		return screenReader == null ? null : screenReader.getFrame(imageRequestOnly);
	}

	@Override
	public boolean isReady() {
		return connected;
	}

	@Override
	public void tap(int x, int y) {
		// A failed tap is only logged.
		succeeded("/json/click", new WPCommandData(x, y));
	}

	/** The window's touches: a touch lifted where it went down taps the phone there. */
	private final InputHandler input = new InputHandler() {
		private java.awt.Point down;

		@Override
		public boolean onTouchDown(int x, int y, boolean onCapture) {
			super.onTouchDown(x, y, onCapture);
			down = new java.awt.Point(x, y);
			return true;
		}

		@Override
		public boolean onTouchUp(int x, int y, boolean onCapture) {
			super.onTouchUp(x, y, onCapture);
			// Taps only when the touch lifts at exactly the point where it went down; a one-pixel
			// move, or an up without a down, taps nothing.
			if (!new java.awt.Point(x, y).equals(down))
				return false;
			tap(x, y);
			return true;
		}
	};

	@Override
	public InputHandler getAgent() {
		return input;
	}

	@Override
	public void drag(int x1, int y1, int x2, int y2, int steps, long duration) {
		WPCommandData data = new WPCommandData(new java.awt.Point(x1, y1), new java.awt.Point(x2, y2));
		// steps is not sent; the agent gets the two points and the duration in milliseconds as a
		// string.
		data.durationInMilliseconds = String.valueOf(duration);
		succeeded("/json/swipe", data);
	}

	@Override
	public boolean sendText(String text) {
		WPCommandData data = new WPCommandData();
		data.text = text;
		return succeeded("/json/sendText", data);
	}

	@Override
	public boolean clickButton(HardwareKey button) {
		WPCommandData data = new WPCommandData();
		data.button = button.name();
		return succeeded("/json/key", data);
	}

	@Override
	public boolean hasInstrumentedApp(boolean refresh) {
		// Each call asks the agent; refresh is not passed on. An error reply gives false, no reply
		// throws.
		WPGeneralMsg msg = send("/json/instrumentedApp", null);
		return !msg.isError() && "true".equalsIgnoreCase(msg.getValue());
	}

	/** The agent names no app: one counts as running while an instrumented app is in front. */
	public boolean isAppRunning(String app) {
		return hasInstrumentedApp(true);
	}

	public boolean clickListElement(String listLocator, String itemLocator, int index) {
		WPCommandData data = new WPCommandData(listLocator);
		data.itemQuery = itemLocator;
		// The index is sent as a string.
		data.index = String.valueOf(index);
		return succeeded("/json/clickListItem", data);
	}

	@Override
	public int getBottomInset() {
		return 0;
	}

	public String getNonInstrumentedObjects() {
		return nonInstrumentedObjects;
	}

	public void setNonInstrumentedObjects(String value) {
		nonInstrumentedObjects = value;
	}

	/**
	 * Returns whether the device is now in non-instrumented mode, which it is when instrumenting
	 * failed.
	 */
	@Override
	public boolean applyInstrumentMode(boolean instrumented) {
		// Returns true exactly when instrumented is false.
		nonInstrumentedMode = !instrumented;
		return nonInstrumentedMode;
	}

	/**
	 * The visual tree of the running application ("/v"), or of the whole screen through UI
	 * automation ("/vu") in non-instrumented mode.
	 */
	@Override
	public DumpNode getDump() {
		try {
			// The timer starts before the request, and the finally block logs the time even when
			// the dump fails.
			starter.start("dump");
			// E.g. non-instrumented mode with "true" reads "/vu"; with "disable", or in
			// instrumented mode, it reads "/v".
			boolean uia = nonInstrumentedMode && !"false".equalsIgnoreCase(nonInstrumentedObjects)
					&& !"disable".equalsIgnoreCase(nonInstrumentedObjects);
			String xml = WPDeviceClient.getInstance().sendCommand(address(), uia ? "/vu" : "/v", null, WPDeviceManager.port());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EmptyDtdResolver(this));
			org.w3c.dom.Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Reset on every dump, before the nodes are built.
			pivotIndex = 0;
			return uia ? new UiaNode(root, this, deviceInfo.getName()) : new XamlNode(root, this, deviceInfo.getName());
		} catch (InternalException e) {
			throw e;
		} catch (Exception e) {
			throw new InternalException(e, "Cannot read the UI of Windows Phone device " + deviceInfo.getName(), InternalException.DEVICE_INTERACTION);
		} finally {
			starter.logElapsed("dump", log);
		}
	}

	@Override
	public DumpNode getDumpFile() {
		return getDump();
	}

	public List<WebElement> buildElementTree(DumpNode root) {
		return findElements(root);
	}

	public List<WebElement> getElementsFromDump(DumpNode dump) {
		return findElements(dump);
	}

	public WPElement findWPElement(DumpNode node, int index) {
		List<WebElement> found = findElements(node);
		// A negative index is not caught here; the list throws IndexOutOfBoundsException.
		if (index >= found.size())
			throw new InternalException(null, "No element " + index + " under " + node, InternalException.ELEMENT_IDENTIFICATION);
		return (WPElement) found.get(index);
	}

	/**
	 * The elements of the node and of every Windows Phone node below it, the node first.
	 */
	@Override
	public List<WebElement> findElements(DumpNode node) {
		List<WebElement> ret = new ArrayList<>();
		// A hidden node is left out but its children are still searched; nodes that are not WPNode
		// add only their children.
		if (node instanceof WPNode && !"true".equals(node.getPropertyValue("hidden")))
			ret.add(new WPElement(this, (WPNode) node));
		for (DumpNode child : node.getChildren())
			ret.addAll(findElements(child));
		return ret;
	}

	@Override
	public void setElements(List<WebElement> elements) {
		this.elements = elements;
	}

	/**
	 * The innermost shown element: the last one of a tree in document order that has a size.
	 */
	@Override
	public WebElement findFirstElement(List<WebElement> elements) {
		WebElement found = null;
		// The last match wins, so a child listed after its parent is preferred; an empty list
		// gives null.
		for (WebElement e : elements)
			if (e.isDisplayed() && e.getSize().width > 0 && e.getSize().height > 0)
				found = e;
		return found;
	}

	@Override
	public void highlightElement(WebElement we) {
		WPCommandData data = new WPCommandData(we.getLocation().x, we.getLocation().y);
		// Sent as "width,height", e.g. "120,40".
		data.value = we.getSize().width + "," + we.getSize().height;
		succeeded("/json/highlight", data);
	}

	@Override
	public void setScreenSize(int frameId, Dimension dim) {
		// The frame id is not kept; the latest size applies to every frame.
		screenSize = dim;
	}

	@Override
	public Dimension getScreenSize() {
		// 480x800 until a size is set.
		return screenSize != null ? screenSize : new Dimension(480, 800);
	}

	/**
	 * In landscape the frames that come upright from the device are turned a quarter.
	 */
	@Override
	public ActivationClient getCurrentScreen() {
		// Null means frames are shown as they come.
		if (orientation == WPOrientation.PORTRAIT)
			return null;
		// Any orientation other than PORTRAIT and LANDSCAPE turns by +90°.
		final double angle = orientation == WPOrientation.LANDSCAPE ? -Math.PI / 2 : Math.PI / 2;
		return (ActivationClient<BufferedImage>) frame -> {
			AffineTransform t = new AffineTransform();
			// The shift keeps the turned image at positive coordinates: a 480x800 frame turned
			// -90° maps (x, y) to (y, 480 - x), giving an 800x480 image.
			t.translate(angle < 0 ? 0 : frame.getHeight(), angle < 0 ? frame.getWidth() : 0);
			t.rotate(angle);
			// With a null destination, filter makes a new image and leaves the frame unchanged.
			return new AffineTransformOp(t, AffineTransformOp.TYPE_BILINEAR).filter(frame, null);
		};
	}

	@Override
	public WPDevicesService getDevicesService(int timeout) {
		return WPDeviceManager.getInstance().getDevicesService(deviceInfo, timeout);
	}

	@Override
	public void setOrientation(WPOrientation o) {
		orientation = o;
	}

	@Override
	public void setStarter(TaskTimer starter) {
		this.starter = starter;
	}

	@Override
	public void setScale(int scale) {
		// Only whole-number scales can be set, though the field is a double.
		this.scale = scale;
	}

	@Override
	public double getScale(WPElement element) {
		// The element is not looked at; one scale applies to all elements.
		return scale;
	}

	@Override
	public WPNode getDisplayPage() {
		return displayPage;
	}

	@Override
	public void setDisplayPage(WPNode displayPage) {
		this.displayPage = displayPage;
	}

	@Override
	public WPNode getCurrentPage() {
		return currentPage;
	}

	@Override
	public void setCurrentPage(WPNode currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	public int getViewWidth() {
		return viewWidth;
	}

	@Override
	public int getViewHeight() {
		// The height follows the screen size (800 by default), while the width is only what was
		// set, 0 at first.
		return getScreenSize().height;
	}

	@Override
	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	@Override
	public int getPivotIndex() {
		return pivotIndex;
	}

	@Override
	public void setPivotIndex(int pivotIndex) {
		this.pivotIndex = pivotIndex;
	}
}
