/*
 * Implements Selenium's WebElement for an element inside a device web view by generating
 * JavaScript, running it through Device.getElementText against webViewElement, and parsing the
 * JSResult text that comes back. initScript builds every script from static fragments that
 * initScripts loads once, from classpath resources or from files named in configuration. The parts
 * go in a fixed order: header, prelude, iframe setup, the locator or dump setup chosen by method,
 * post-ident, operation and post. Geometry is fetched lazily by getLocation and getSize through
 * initLocation, which can scroll the page and updates the viewport in device settings. The static
 * dump helpers run the dump script and fill any stub markers in the result with values fetched on
 * a shared thread pool and collected by MissingWebValues.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.appiphone.uinative.TextDumper;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.logging.support.ScriptExecutor;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.StringHolder;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Each instance holds a locator (method, value, index) that the scripts resolve again on every
 * call, rather than a reference to a DOM node.
 */
public class HybridWebElement implements WebElement {
	static Logger log = Logger.getLogger(HybridWebElement.class);

	private Device device;

	private String method;

	private String value;

	private int index;

	private WebElement webViewElement = null;

	private boolean locationInit = false;

	private Point point;

	private Dimension size;

	private Rectangle webLocationOfElement;

	/**
	 * Starts true, so isDisplayed reports true before any lookup. initLocation and scrollToVisible
	 * reset it to false, and getElementPositionProps then sets it from the first field of the
	 * script result.
	 */
	private boolean scrollMade = true;

	/**
	 * When true, getElementPositionProps skips both the top-margin auto-scroll and the check that
	 * throws for an element reported as not visible.
	 */
	private boolean ignoreElementLocation = false;

	/**
	 * Pixels scrolled up by the top-margin auto-scroll in getElementPositionProps, passed on to
	 * setViewport. It keeps its previous value when no such scroll happens.
	 */
	int scrollVal;

	private static final String OS_ANDROID = "android";

	private static final String OS_IOS = "ios";

	private static final String OS_WINDOWS_PHONE = "wp8";
	
	private static final String OS_BB = "bb";

	/**
	 * JSON key the dump output uses for a value it left out. completeMissingWebEntries searches
	 * for it followed by a numeric id.
	 */
	private static final String stubProperty  = "__s4un__";

	private static final String somethingLeftProperty = "some_t_H_i_N_g_L_e_f_t__";

	/**
	 * Configuration key for a comma-separated list of extra attribute names, which initScripts
	 * turns into the JS array held in auxWebPropsJs.
	 */
	private static final String AUX_WEB_PROPS_NAME = "additional.web.identifiers";

	/**
	 * Stays the empty JS array when the configuration entry is absent or holds only blank names.
	 */
	private static String auxWebPropsJs = "[]";

	/**
	 * Shared by all instances and created lazily by the first missing-chunk fetch.
	 */
	private static ExecutorService missingWebChunksFetchers = null;

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	private boolean autoScroll = true;

	/**
	 * Selects the Chrome form of the scripts. On Android this drops the javascript: wrapper and
	 * uses the iOS post-ident and post fragments.
	 */
	private boolean chrome=false;

	/**
	 * Registers webViewElement with the device settings, the same object that initLocation later
	 * uses for setViewport and for converting coordinates to device units.
	 */
	public HybridWebElement(Device device, String method, String value, int index, WebElement webViewElement, boolean ignoreElementLocation) {
		this.device = device;
		this.method = method;
		this.value = value;
		this.index = index;
		this.webViewElement = webViewElement;
		this.ignoreElementLocation = ignoreElementLocation;
		device.getDeviceSettings().setWebElement(webViewElement);
	}

	/**
	 * Coordinate variant: value is empty, index is 0, and the given point is what click sends as
	 * coordX/coordY. locationInit stays false, so a later getLocation replaces this point with one
	 * computed by script.
	 */
	public HybridWebElement(Device device, String method, WebElement webViewElement, int pointX, int pointY, boolean ignoreElementLocation) {
		this.device = device;
		this.method = method;
		this.value = "";
		this.index = 0;
		this.webViewElement = webViewElement;
		this.ignoreElementLocation = ignoreElementLocation;
		point = new Point(pointX, pointY);
		device.getDeviceSettings().setWebElement(webViewElement);
	}

	@Override
	public void clear() {
	}

	@Override
	public void click() {
		// The coordinates stay 0,0 unless a point was given at construction or was left behind by
		// an earlier location lookup.
		int pointX = 0;
		int pointY = 0;
		if(point!=null){
			pointX = point.getX();
			pointY = point.getY();
		}
		StringBuffer sb = initScript(device, "*", method, "clickEvent", value, index, null, pointX, pointY,chrome);
		String result = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		log.debug(JSResult.extractResult(result));
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	/**
	 * Runs getPositions once with this.index, not the index argument, to get every candidate
	 * rectangle. Each candidate is then fed through initLocation, which overwrites point and size,
	 * and is tested against boundry with ElementFinder. The index argument selects among the
	 * candidates that pass that test. Returning this means point and size then describe the
	 * selected candidate.
	 */
	public HybridWebElement getLocations(Rectangle boundry, boolean fullyWithin, int index) {
		StringBuffer sb = initScript(device, "*", method, "getPositions", value, this.index, "true", chrome);
		String result = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		String value = JSResult.extractResult(result);
		WebElemetsPoss webLocations = new WebElemetsPoss(value);
		int curIndex = -1;
		// initLocation(false, …) splits on ';', so this prefix makes field 0 empty and fields 1
		// and 2 the screen width and height. Fields 3 onward must come from the candidate's
		// toString.
		String preceedingOSAndResuloutionInfo = ";" + webLocations.screenWidth + ";" + webLocations.screenHeight + ";";
		for (ClientRectPoss elementPos : webLocations.allElements) {
			initLocation(false, preceedingOSAndResuloutionInfo + elementPos.toString());
			Rectangle r = new Rectangle(this.point.getX(), this.point.getY(), this.size.width, this.size.height);
			if (ElementFinder.getInstance().isVisibleIn(boundry, r, fullyWithin)) {
				// curIndex counts only the visible candidates, so index 0 picks the first visible
				// one and index 1 the second. Hidden candidates are skipped without being counted.
				if (index == ++curIndex) {
					return this;
				}
			}
		}
		// Every candidate has overwritten point and size, so when nothing matches they hold the
		// values of the last candidate.
		return null;
	}

	public Rectangle getWebLocationOfElement() {
		return webLocationOfElement;
	}

	/**
	 * On an ExtendedDeviceController the root is found through getIosWebElement, which retries
	 * with index 1. On other devices a locator made only of digits, with an optional minus sign,
	 * is treated as an index. For example, "3" looks up by index 3 with a null locator, while
	 * "#main" looks up that locator at index 0.
	 */
	public static WebDumpLoader createWebDump(Device device, String webLocator) {
		WebElement rootWebElement;
		if (device instanceof ExtendedDeviceController) {
			rootWebElement = getIosWebElement((ExtendedDeviceController) device, webLocator);
		}else{
			if (webLocator != null && webLocator.matches("-?\\d+")) {
				rootWebElement = device.findElementBy(null, Integer.parseInt(webLocator), null);
			} else {
				rootWebElement = device.findElementBy(webLocator, 0, null);
			}
		}
		return new WebDumpLoader(device, rootWebElement, null, NoOpHandler.getInstance());
	}


	public static WebDumpLoader createWebDump(Device device, WebElement element, ProgressMonitor2 progress) {
		return new WebDumpLoader(device, element, null, progress);
	}

	public static String fetchWebDump(Device device, WebElement rootWebElement, boolean chrome, DumpNode rootDumpNode, ProgressMonitor2 progress) {
		return fetchWebDumpLow(device, new WebElementValueReader(rootDumpNode, rootWebElement), chrome, progress);
	}

	public static String fetchWebDump(Device device, String webLocator, int index, boolean chrome, ProgressMonitor2 progress) {
		return fetchWebDumpLow(device, new IndexedValueReader(webLocator, index), chrome, progress);
	}

	/**
	 * The result is always a string, possibly empty, because fetchWebEntryChunk stores "" when the
	 * extracted result is null or empty.
	 */
	public static String fetchWebDumpLow(Device device, ValueReader valueReader, boolean chrome, ProgressMonitor2 progress) {
		final StringHolder sb = new StringHolder();
		fetchWebEntryChunk(0, device, valueReader, chrome, sb, progress);
		return sb.toString();
	}

	/**
	 * Only chunk 0 goes through completeMissingWebEntries, so stub markers are filled in only for
	 * the first chunk's result before it is extracted into out.
	 */
	static void fetchWebEntryChunk(int chunk, Device device, ValueReader valueReader, boolean chrome, StringHolder out, ProgressMonitor2 progress) {
		String dumpValue = runJsOnDevice(chunk, device, valueReader, chrome);

		if (chunk == 0) {
			dumpValue = completeMissingWebEntries(dumpValue, device, valueReader, chrome, progress);
		}
		final String authorValue = JSResult.extractResult(dumpValue);
		out.set((authorValue == null || authorValue.isEmpty())? "" : authorValue);
	}

	/**
	 * The dump script receives, as its value, a number derived from device.getIndex() using long
	 * arithmetic: index*12/25 for chunk 0 and index*17/20 for any other chunk. For an index of 50
	 * these give 24 and 42. The chunk number itself is passed as the script index.
	 */
	private static String runJsOnDevice(int chunk, Device device, ValueReader valueReader, boolean chrome) {
		String script = initScript(device, "*", "dump", "dump",
				String.valueOf(chunk ==0?(device.getIndex() * 12L) / 25L:(device.getIndex() * 17L) / 20L),chunk, null, chrome).toString();
		return ScriptExecutor.execute(new ValueProvider(valueReader, device, script));
	}

	/**
	 * The counter is raised before the task is submitted, so waitUntilEverythingReady treats this
	 * fetch as pending from the moment of submission.
	 */
	static void fetchMissingWebChunk(Device device, ValueReader valueReader, boolean chrome, MissingWebValues missingValues) {
		missingValues.incFetchingThreads();
		if (missingWebChunksFetchers == null) {
			missingWebChunksFetchers = Executors.newCachedThreadPool(new NamedThreadFactory("Missig chunk fetcher"));
		}
		missingWebChunksFetchers.submit(new WebChunkFetcher(device, valueReader, chrome, missingValues));
	}

	/**
	 * Returns the dump unchanged when it has no stub key. Otherwise it rebuilds the dump in a
	 * StringHolder, adding each stub occurrence through addSegment and registering the returned
	 * holder under its id with addStub. A value that has already arrived is written into that
	 * holder at once. A value that arrives later is written into the same holder by setStubValue,
	 * so completedDump shows it once the wait ends.
	 */
	private static String completeMissingWebEntries(String dump, Device device, ValueReader valueReader, boolean fromChrome, ProgressMonitor2 progress) {
		// With nothing to fetch, the progress range is set to 0..2 and progress to 1.
		if (dump == null || !dump.contains("\""  + stubProperty  + "\":")) {
			if (progress != null) {
				progress.setRange(0, 2);
				progress.setProgress(1);
			}
			return dump;
		}
		String stub = "\"" + stubProperty  + "\":";
		MissingWebValues stubValues = new MissingWebValues(progress);
		// Progress updates stay paused during the scan, while introduceId keeps widening the known
		// id range, and resume once every id has been seen.
		stubValues.setProgressUpdatePaused(true);
		// The fetch starts before the scan, so fetching overlaps with parsing. addStub and
		// setStubValue are synchronized because of this overlap.
		fetchMissingWebChunk(device, valueReader, fromChrome, stubValues);

		int reached = 0;
		StringHolder completedDump = new StringHolder();
		for (int end, start; (start = dump.indexOf("\""  + stubProperty  + "\":", reached)) >= 0;){
			completedDump.append(dump, reached, start);
			end = start + stub.length();
			int stubId = 0;
			// Reads the decimal id right after the key. For "__s4un__":305} this gives stubId 305,
			// with end pointing at '}'.
			while (dump.charAt(end) >= '0' &&  dump.charAt(end) <= '9') {
				stubId = stubId * 10 + dump.charAt(end) - '0';
				++end;
			}
			// The id must be followed by '}', ',' or '.'. Anything else fails the assertion, with
			// the offending character in the message.
			Assertions.check(dump.charAt(end) == '}' || dump.charAt(end) == ',' || dump.charAt(end) == '.', "Found \"" + stubProperty  + "\":" + stubId + dump.charAt(end)+ " rather than " + "\"" + stubProperty  + "\":" + stubId + "}", log);
			stubValues.addStub(stubId, completedDump.addSegment(dump.substring(start, end)));
			reached = end;
		}
		completedDump.append(dump, reached);
		stubValues.setProgressUpdatePaused(false);
		// Waits at most 30 s without progress. Stubs still unfilled when the wait ends remain as
		// their original marker text in the result.
		stubValues.waitUntilEverythingReady(30_000);
		return completedDump.toString();
	}



	/**
	 * "dump", in any letter case, returns a text rendering of the whole document tree, found at
	 * index 0, instead of a property. Any other name goes through the getProperty script, with
	 * "text" mapped to textContent.
	 */
	@Override
	public String getAttribute(String attrName) {
		if ("dump".equalsIgnoreCase(attrName)) {
			WebElement documentElem = device.findElementBy(null, 0, null); //document
			final WebDumpLoader webtree = createWebDump(device, documentElem, null);
			return TextDumper.getTextFromDump(webtree, null, false, null);
		}
		StringBuffer sb = initScript(device, "*", method, "getProperty", value, index, attrName,chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		ret = JSResult.extractResult(ret);
		log.debug(attrName+"="+ret);
		return ret;
	}

	/**
	 * Unlike getAttribute, returns the whole JSResult, so the caller can check success and read
	 * the message, not just the extracted value.
	 */
	public JSResult getProperty(String attrName) {
		StringBuffer sb = initScript(device, "*", method, "getProperty", value, index, attrName,chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		return JSResult.createJSResult(ret);
	}


	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	/**
	 * The location is computed once and then cached until resetLocation clears locationInit.
	 * Computing it may scroll the page.
	 */
	@Override
	public Point getLocation() {
		if (!locationInit) {
			this.initLocation(true, null);
		}
		return point;
	}

	/**
	 * Returns 0 when the script result is empty or reports failure; the failure message is only
	 * logged. Throws when the script succeeds but its result is not an integer.
	 */
	public int getElementCount() {
		int count = 0;
		StringBuffer sb = initScript(device, "*", method, "countElements", value, index, null,chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		JSResult result = JSResult.createJSResult(ret);
		String countString = result.getResult();
		log.debug("Element count javascript output: " + countString);
		if (countString != null && countString.length() > 0) {
			if (result.isSucceed()) {
				try {
					count = Integer.parseInt(countString);
				} catch (NumberFormatException e) {
					log.error("Cannot count web elements " + e.getMessage());
					throw new RuntimeException("Couldn't count elements");
				}
			} else {
				if (result.getMessage() != null) {
					log.debug(result.getMessage());
				} else {
					log.debug("Count elements failed. Could not retrive error message");
				}
			}
		}
		return count;
	}

	/**
	 * The rectangle is passed as JS declarations of x, y, width and height. initScript appends
	 * them just ahead of the countElementsIn fragment, so that script can read them. The outcome
	 * rules are the same as in getElementCount.
	 */
	public int getElementCountIn(Rectangle screenRectangle) {
		int count = 0;
		String js = "var x=" + Integer.toString(screenRectangle.x) + "; var y=" + Integer.toString(screenRectangle.y) + "; var width="
				+ Integer.toString(screenRectangle.width) + "; var height=" + Integer.toString(screenRectangle.height) + ";";
		StringBuffer sb = initScript(device, "*", method, "countElementsIn", value, index, js,chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		JSResult result = JSResult.createJSResult(ret);
		String countString = result.getResult();
		log.debug("Element count javascript output: " + countString);
		if (countString != null && countString.length() > 0) {
			if (result.isSucceed()) {
				try {
					count = Integer.parseInt(countString);
				} catch (NumberFormatException e) {
					log.error("Cannot count web elements " + e.getMessage());
					throw new RuntimeException("Couldn't count elements");
				}
			} else {
				if (result.getMessage() != null) {
					log.debug(result.getMessage());
				} else {
					log.debug("Count elements failed. Could not retrive error message");
				}
			}
		}
		return count;
	}

	/**
	 * Expects at least 9 fields. Fields 3 and 4 are passed as the first two viewport arguments and
	 * fields 1 and 2 as the next two, together with the scroll state. Fields 5 to 8 are the
	 * element's x, y, width and height in web coordinates.
	 */
	private Rectangle getWebElementPosition(String[] props) {
		device.getDeviceSettings().setViewport(
				(int) Double.parseDouble(props[3]),
				(int) Double.parseDouble(props[4]),
				(int) Double.parseDouble(props[1]),
				(int) Double.parseDouble(props[2]),
				scrollMade, scrollVal, -1);
		return new Rectangle((int) Double.parseDouble(props[5]), (int) Double.parseDouble(props[6]), (int) Double.parseDouble(props[7]), (int) Double.parseDouble(props[8]));

	}

	/**
	 * Resets scrollMade before the lookup, so after the call it reflects only this lookup. The
	 * position comes either from a new getPosition script, which scrolls only when autoScroll is
	 * set, or from a semicolon-separated result that getLocations has already obtained.
	 */
	private void initLocation(boolean initByScript, String scriptResult) {
		scrollMade = false;
		Rectangle location;
		if (initByScript) {
			StringBuffer sb = initScript(device, "*", method, "getPosition", value, index, autoScroll?"true":"false", chrome);
			location = getElementPositionProps(sb);
		} else {
			location = getValuesAfterScript(scriptResult);
		}
		// When value carries an iframe suffix, the element's rectangle becomes the device mask.
		// The location kept is then that of the iframe itself, looked up by name or id at index 0.
		String[] iframeLocatorValue = createIFrameLocatorValue(value);
		if (iframeLocatorValue != null) {
			Rectangle iframePos = new Rectangle(location);
			device.getDeviceSettings().setMask(iframePos);
			StringBuffer sb = initScript(device, "*", iframeLocatorValue[0], "getPosition", iframeLocatorValue[1], 0, null, chrome);
			location = getElementPositionProps(sb);
		}
		webLocationOfElement = location;
		// webLocationOfElement keeps the web coordinates, while point and size are converted to
		// device units by the device settings.
		this.point = device.getDeviceSettings().toDevicePoint(location.x, location.y);
		this.size = device.getDeviceSettings().toDeviceDimension(location.width, location.height);
		locationInit = true;
	}

	/**
	 * The result is comma-separated. Field 0 says whether the script scrolled, fields 1 to 8
	 * follow the layout used by getWebElementPosition, field 9 is the visibility flag and field 10
	 * may hold a scroll note. Throws when the script reports failure.
	 */
	private Rectangle getElementPositionProps(StringBuffer sb) {
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		JSResult result = JSResult.createJSResult(ret);
		String resultString = result.getResult();
		if (!result.isSucceed())
			throw new RuntimeException("element wasn't found");

		String[] splits = resultString.split(",");
		scrollMade = Boolean.parseBoolean(splits[0]);

		// After a scroll the position is read again, because the first reading may predate the
		// scroll. The cssAndLocation methods skip this second reading.
		if (scrollMade && !"cssAndLocation".equals(method) && !"cssAndLocationForced".equals(method)) {
			StringBuffer sb2 = initScript(device, "*", method, "getPosition", value, index, "true", chrome);
			String ret2 = device.getElementText(webViewElement, 0, sb2.toString(), 10000);
			JSResult result2 = JSResult.createJSResult(ret2);
			String resultString2 = result2.getResult();
			if (!result2.isSucceed())
				throw new RuntimeException("element wasn't found");
			splits = resultString2.split(",");
			scrollMade = scrollMade | Boolean.parseBoolean(splits[0]);
		}

		// try automatically do scroll to top margin of the screen.

		boolean alreadyGetVisible = false;

		// A note in field 10 starting with "may_not_scroll_" only logs a warning. It also skips
		// both the top-margin scroll and the visibility check.
		if (!scrollMade && splits.length>10 && splits[10].startsWith("may_not_scroll_")){
			log.warn("element was found, but scrolling to the element is impossible because element or one of element parents have transform style");
		} else if (!ignoreElementLocation && splits.length>6) {
			int yPosition = (int) Double.parseDouble(splits[6]);
			int scrollPosition = (int) Double.parseDouble(splits[4]);
			// Elements whose top lies between -100 and 99 are moved to about 100 px from the top.
			// For y=40 and scroll position 30, the sum is 70, which is below 100, so the page
			// scrolls up 30 and y becomes 70. For y=40 and scroll position 500, the page scrolls
			// up 60 and y becomes 100.
			if (yPosition < 100  && yPosition>=-100 && (scrollMade || scrollPosition>0)) {
				int yScroll = 0;
				int yLocation = 100;

				if (yPosition + scrollPosition < 100){
					yScroll = scrollPosition;
					yLocation = yPosition+scrollPosition;
				}else{
					yScroll = 100-yPosition;
				}

				String scrollScript = "window.scrollBy(0,"+ -yScroll +");";
				device.getElementText(webViewElement, 0, scrollScript, 10000);
				scrollMade = true;
				splits[6] = String.valueOf(yLocation);
				scrollVal = yScroll;
				alreadyGetVisible = true;
			}
		}

		// The not-visible exception is raised only when no top-margin scroll was applied and
		// element location is not ignored.
		if(!ignoreElementLocation && !alreadyGetVisible) {
			if (splits.length >= 10) {
				String elementVisibility = splits[9];
				if ("false".equals(elementVisibility)) {
					throw new RuntimeException("element was found but is not visible");
				}
			}
		}

		return getWebElementPosition(splits);
	}

	private Rectangle getValuesAfterScript(String locationAll) {
		String[] splits = locationAll.split(";");
		if (splits == null)
			return null;
		else {
			return getWebElementPosition(splits);
		}
	}

	@Override
	public Dimension getSize() {
		if (!locationInit) {
			this.initLocation(true, null);
		}
		return size;
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new UnsupportedOperationException("Screenshots of single web elements are not supported");
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// Triggers the location lookup, and possibly a scroll, if neither getLocation nor getSize
		// has run yet.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return null;

	}

	@Override
	public boolean isDisplayed() {
		// Reflects the last lookup's scroll flag, or true when no lookup has run; no script is
		// executed here.
		return scrollMade;
	}

	/**
	 * Always runs with auto-scroll on, whatever autoScroll is set to. The rectangle is discarded,
	 * so point and size keep their values, although the viewport in device settings is still
	 * updated.
	 */
	public boolean scrollToVisible() {
		scrollMade = false;
		StringBuffer sb = initScript(device, "*", method, "getPosition", value, index, "true", chrome);
		getElementPositionProps(sb);
		return scrollMade;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		sendKeysReturnResult(keysToSend);
	}
	
	/**
	 * Only the first argument is sent, so keysToSend must hold at least one element.
	 */
	public JSResult sendKeysReturnResult(CharSequence... keysToSend) {
		StringBuffer sb = initScript(device, "*", method, "sendText", value, index, String.valueOf(keysToSend[0]),chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		JSResult jsResult = JSResult.createJSResult(ret);
		log.debug(jsResult.getResult());
		return jsResult;
	}

	/**
	 * name must be of the form "method=value" and is split at its first '='. For example,
	 * "css=#btn" becomes method css and value "#btn". This element's own method and value are not
	 * used, and the Chrome choice comes from device.isChrome().
	 */
	public JSResult setProperty(String name, String key, String value) {
		String[] splits = name.split("=", 2);
		StringBuffer sb = initScript(device, "*", splits[0], "setProperty", splits[1], index, key, 0, 0, device.isChrome(), value);

		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		JSResult jsResult = JSResult.createJSResult(ret);
		log.debug(jsResult.getResult());
		return jsResult;
	}

	/**
	 * Uses the appendText fragment instead of sendText. The script result is only logged.
	 */
	public void appendKeys(CharSequence... keysToSend) {
		StringBuffer sb = initScript(device, "*", method, "appendText", value, index, String.valueOf(keysToSend[0]),chrome);
		String ret = device.getElementText(webViewElement, 0, sb.toString(), 10000);
		log.debug(JSResult.extractResult(ret));
	}

	@Override
	public void submit() {
	}

	/**
	 * Set only after every fragment has loaded, so a failed load leaves it false and the next
	 * initScripts call tries again.
	 */
	protected static boolean scriptInit = false;

	protected static String css = null;
	protected static String coordinateLocate = null;
	protected static String activeElement = null;
	protected static String cssAndLocation = null;

	protected static String xpath = null;

	protected static String checkVisibility = null;

	public static String _dumpScript = null;
	protected static String getPosition = null;
	protected static String getPositions = null;
	protected static String getReadyState = null;
	protected static String countElements = null;
	protected static String countElementsIn = null;

	protected static String textLocate = null;
	protected static String textLocateForCount = null;

	protected static String idLocate = null;

	protected static String clickOperation = null;
	protected static String clickEventOperation = null;

	protected static String selectOperation = null;
	protected static String pre = null;
	protected static String postIdentAndroid = null;

	protected static String postIdentIOS = null;


	protected static String postAndroid = null;

	protected static String postIOS = null;
	protected static String sendTextOperation = null;

	protected static String appendTextOperation = null;

	protected static String setPropertyOperation = null;

	protected static String getPropertyOperation = null;

	protected static String dragOperation = null;

	protected static String initIframe = null;
	protected static String dumpInnerHtml = null;

	protected static String elemenetFromPosition = null;

	protected static String getdocumentParameters = null;

	protected static String getdocumentParametersWP = null;

	private static String setValuePropertyOperation = null;

	/**
	 * Loads every script fragment into the static fields the first time it is called. Each
	 * fragment path can be redirected through alternatePath. A read failure is rethrown as a
	 * RuntimeException.
	 */
	public static void initScripts() {
		try {
			if (scriptInit == false) {
				css = initAndCompress("/com/torlelin/device/js/css.js");
				xpath = initAndCompress("/com/torlelin/device/js/xpath.js");
				coordinateLocate = initAndCompress("/com/torlelin/device/js/coordinateLocator.js");
				activeElement = initAndCompress("/com/torlelin/device/js/active.js");
				cssAndLocation = initAndCompress("/com/torlelin/device/js/cssAndLocation.js");
				_dumpScript = initAndNoCompress("/com/torlelin/device/js/dump.min.js");
				getPositions = initAndCompress("/com/torlelin/device/js/getPositions.js");
				getPosition = initAndNoCompress("/com/torlelin/device/js/getPosition.min.js");
				getReadyState = initAndNoCompress("/com/torlelin/device/js/getReadyState.min.js");
				countElements = initAndNoCompress("/com/torlelin/device/js/countElements.min.js");
				countElementsIn = initAndNoCompress("/com/torlelin/device/js/countElementsIn.min.js");
				textLocate = initAndCompress("/com/torlelin/device/js/text.js");
				getdocumentParameters = initAndCompress("/com/torlelin/device/js/documentParameters.js");
				getdocumentParametersWP = initAndCompress("/com/torlelin/device/js/documentParametersWP.js");
				textLocateForCount = initAndCompress("/com/torlelin/device/js/textForCount.js");
				idLocate = initAndCompress("/com/torlelin/device/js/id.js");
				clickOperation = initAndCompress("/com/torlelin/device/js/click.js");
				clickEventOperation = initAndCompress("/com/torlelin/device/js/clickEvent.js");
				pre = initAndCompress("/com/torlelin/device/js/pre.js");
				postIdentAndroid = initAndCompress("/com/torlelin/device/js/postIdentAndroid.js");
				postIdentIOS = initAndCompress("/com/torlelin/device/js/postIdentIOS.js");
				selectOperation = initAndCompress("/com/torlelin/device/js/select.js");				
				sendTextOperation = initAndCompress("/com/torlelin/device/js/sendText.js");
				appendTextOperation = initAndCompress("/com/torlelin/device/js/appendText.js");
				setValuePropertyOperation = initAndCompress("/com/torlelin/device/js/setValueProperty.js");
				setPropertyOperation = initAndCompress("/com/torlelin/device/js/setProperty.js");
				getPropertyOperation = initAndCompress("/com/torlelin/device/js/getProperty.js");
				dragOperation = initAndCompress("/com/torlelin/device/js/drag.js");
				postAndroid = initAndCompress("/com/torlelin/device/js/postAndroid.js");
				postIOS = initAndCompress("/com/torlelin/device/js/postIOS.js");
				initIframe = initAndCompress("/com/torlelin/device/js/setupIframe.js");
				dumpInnerHtml = initAndCompress("/com/torlelin/device/js/getInnerHtml.js");
				elemenetFromPosition = initAndCompress("/com/torlelin/device/js/elemenetFromPosition.js");
				String auxWebProps = AppConfiguration.getInstance().getValue(AUX_WEB_PROPS_NAME);
				// Trims the list and each name, skips blank names and JS-escapes the rest. For
				// example, " a, b ,," becomes ["a","b"].
				if (auxWebProps != null && !(auxWebProps = auxWebProps.trim()).isEmpty()) {
					String[] props = auxWebProps.split(",");
					StringBuffer sb = new StringBuffer("[");
					for (String prop : props) {
						if (prop != null && !(prop = prop.trim()).isEmpty()) {
							sb.append("\"").append(StringEscapeUtils.escapeEcmaScript(prop)).append("\",");
						}
					}
					// The trailing comma after the last name is replaced by ']'. A list made only
					// of blanks leaves "[" alone, so auxWebPropsJs stays "[]".
					if (sb.length() > 1) {
						sb.setCharAt(sb.length() - 1, ']');
						auxWebPropsJs = sb.toString();
						log.info("Got additional web identifies: " + auxWebPropsJs);
					}
				}

				scriptInit = true;
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Only paths under the js base directory can be redirected. The configuration key is
	 * "alternative.path." followed by the file name; for "/com/torlelin/device/js/css.js" that is
	 * "alternative.path.css.js". Returns null when there is no such entry.
	 */
	private static String alternatePath(final String path) {
		final String basePath = "/com/torlelin/device/js/";
		if (path.startsWith(basePath)) {
			final String fileName = path.substring(basePath.length());
			String path2;
			if ((path2 = AppConfiguration.getInstance().getValue("alternative.path." + fileName)) != null) {				
				return path2;
			}
		}		
		return null;
	}

	/**
	 * Trims each line and joins the lines with no separator, so a script read this way must not
	 * rely on line breaks; a // comment would absorb the code joined after it. A redirected file
	 * is returned untrimmed, read as UTF-8.
	 */
	public static String initAndCompress(String fileName) throws IOException {
		InputStreamReader isr;
		String alternatePath;
		if ((alternatePath = alternatePath(fileName)) != null) {		    		
			return IOUtils.toString(new FileInputStream(alternatePath), "UTF-8");
		} else {								
			isr = new InputStreamReader(DeviceController.class.getResourceAsStream(fileName), "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuffer ret = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				ret.append(line.trim());
			}
			isr.close();
			br.close();
			return ret.toString();
		}
	}

	/**
	 * Keeps the text byte for byte, line breaks included, and decodes it with the platform default
	 * charset.
	 */
	private static String initAndNoCompress(final String fileName) throws IOException {
		InputStreamReader isr;
		String alternatePath;
		if ((alternatePath = alternatePath(fileName)) != null) {		    		
			return IOUtils.toString(new FileInputStream(alternatePath), Charset.defaultCharset());
		} else {								
			isr = new InputStreamReader(DeviceController.class.getResourceAsStream(fileName));
			final String s = IOUtils.toString(isr);
			isr.close();
			return s;
		}
	}	

	/**
	 * Convenience overload with coordinates 0,0 and no new value.
	 */
	public static StringBuffer initScript(Device device, String tagName, String method, String operation, String value, int index, String params,
			boolean fromChrome) {
		return initScript(device, tagName, method, operation, value, index, params, 0, 0,fromChrome);
	}

	public static StringBuffer initScript(Device device, String tagName, String method, String operation, String value, int index, String params, int pointX,
			int pointY,boolean fromChrome) {
		return initScript(device, tagName, method, operation, value, index, params, pointX, pointY,fromChrome, null);

	}

	/**
	 * Appends the fragments to sb in order, then inserts the header at position 0, so the header
	 * ends up ahead of the prelude. Throws for an unknown method, an unknown operation or an
	 * unsupported device type.
	 */
	public static StringBuffer initScript(Device device, String tagName, String method, String operation, String value, int index, String params, int pointX,
			int pointY, boolean fromChrome, String newValue) {
		initScripts();
		DeviceType deviceType = device.getDeviceType();
		double osVersion = device.getCpuLoad();
		StringBuffer sb = new StringBuffer();
		boolean exact = false;
		sb.append(pre);

		if (params!=null) {
			// params is placed in single quotes in the header, so beyond Java escaping it also
			// gets backslashes before single quotes and ampersands. value is placed in double
			// quotes, which Java escaping already covers.
			params = StringEscapeUtils.escapeJava(params).replace("'","\\'").replace("&","\\&");
		}
		if (value != null) {
			value = StringEscapeUtils.escapeJava(value);
			// Strips any iframe suffix from value and appends the iframe setup right after the
			// prelude, ahead of the locator fragment.
			value = setupIframe(value, sb);
		}

		// Count-type operations, and also getPositions, get the text locator variant meant for
		// counting. exact is set only for the "text" method, not for "partial_text".
		boolean isCount = "countElements".equalsIgnoreCase(operation) || "countElementsIn".equalsIgnoreCase(operation) || "getElementsList".equalsIgnoreCase(operation);

		if ("text".equalsIgnoreCase(method)) {
			exact = true;
			if ("getPositions".equalsIgnoreCase(operation)) {
				sb.append(textLocateForCount);
			} else {
				if (isCount)
					sb.append(textLocateForCount);
				else
					sb.append(textLocate);
			}
		} else if ("partial_text".equalsIgnoreCase(method)) {
			if ("getPositions".equalsIgnoreCase(operation)) {
				sb.append(textLocateForCount);
			} else {
				if (isCount)
					sb.append(textLocateForCount);
				else
					sb.append(textLocate);
			}
		} else if ("id".equalsIgnoreCase(method)) {
			sb.append(idLocate);
		} else if ("css".equalsIgnoreCase(method)) {
			sb.append(css);
		} else if ("xpath".equalsIgnoreCase(method)) {
			sb.append(xpath);
		} else if ("name".equalsIgnoreCase(method)) {
			// A name locator becomes a CSS attribute selector; name "q" becomes *[name='q'].
			value = "*[name='" + value + "']";
			sb.append(css);
		} else if ("dump".equalsIgnoreCase(method)) {
			// The dump setup starts from the document itself and passes the device's maximum
			// string size, the extra attribute array and the zero-element setting as JS variables.
			sb.append("element = document;");
			sb.append("sizeOfString = " + device.getMaxStringSize() + ";");
			sb.append("var experiMoreAttrs = "+ auxWebPropsJs + ";");
			sb.append("var includeZeroElements = " + AppConfiguration.getInstance().getBoolean(ProjectProperty.WEBDUMP_INCLUDE_ZERO_ELEMENTS) + ";");
		} else if ("coordinate".equals(method)) {
			sb.append(coordinateLocate);
		} else if ("active".equals(method)) {
			sb.append(activeElement);
		} else if ("cssAndLocation".equals(method)) {
			sb.append(cssAndLocation);
		} else if ("cssAndLocationForced".equals(method)) {
			sb.append("var forceScroll='true';");
			sb.append(cssAndLocation);
		} else {
			throw new RuntimeException("Unknown method: " + method);
		}

		sb.insert(0, getHeader(getOsFromDeviceType(deviceType), tagName, value, index, params, exact, pointX, pointY, fromChrome, osVersion));
		sb.append(getPostIdentForDeviceType(deviceType, fromChrome));

		if ("clickEvent".equalsIgnoreCase(operation)) {
			sb.append(clickEventOperation);
		} else if ("select".equalsIgnoreCase(operation)) {
			sb.append(selectOperation);
		} else if ("click".equalsIgnoreCase(operation)) {
			sb.append(clickOperation);
		} else if ("sendText".equalsIgnoreCase(operation)) {
			sb.append(sendTextOperation);
		} else if ("appendText".equalsIgnoreCase(operation)) {
			sb.append(appendTextOperation);
		} else if ("setValue".equalsIgnoreCase(operation)) {
			// setValue and mark share one template. Its {PROP} placeholder becomes "value" for
			// setValue and "style.backgroundColor" for mark.
			sb.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", "value"));
		} else if ("setProperty".equalsIgnoreCase(operation)) {
			// params must not be null for setProperty and getProperty; "text" maps to the
			// textContent property. newValue is escaped like params for the script.
			sb.append(setPropertyOperation.replaceAll("\\{PROP\\}", params.equals("text") ? "textContent" : params).replaceAll("\\{VALUE\\}", Matcher.quoteReplacement(StringEscapeUtils.escapeJava(newValue).replace("'", "\\'"))));
		} else if ("getProperty".equalsIgnoreCase(operation)) {
			// params must not be null here, since equals is called on it.
			sb.append(getPropertyOperation.replaceAll("\\{PROP\\}", params.equals("text") ? "textContent" : params));
		} else if ("mark".equalsIgnoreCase(operation)) {
			sb.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", "style.backgroundColor"));
		} else if ("drag".equalsIgnoreCase(operation)) {
			sb.append(dragOperation);
		} else if ("getPosition".equalsIgnoreCase(operation)) {
			sb.append(getScriptGetPosition(deviceType));
		} else if ("getPositions".equalsIgnoreCase(operation)) {
			sb.append(getPositions);
		} else if ("countElements".equalsIgnoreCase(operation)) {
			sb.append(countElements);
		} else if ("countElementsIn".equalsIgnoreCase(operation)) {
			// params is emitted as code, so here it must hold JS statements, such as the
			// declarations built by getElementCountIn, placed just before the fragment.
			sb.append(params);
			sb.append(countElementsIn);
		} else if ("dump".equalsIgnoreCase(operation)) {
			sb.append(_dumpScript);
		} else if ("dumpHtml".equalsIgnoreCase(operation)) {
			sb.append(dumpInnerHtml);
		} else if ("getElementsList".equalsIgnoreCase(operation)) {
			sb.append("getElementsList");
		} else if ("elemenetFromPosition".equalsIgnoreCase(operation)) {
			sb.append(params);
			sb.append(elemenetFromPosition);
		} else if ("getdocumentParameters".equalsIgnoreCase(operation)) {
			if (deviceType.equals(DeviceType.WP8)) {
				sb.append(getdocumentParametersWP);
			} else {
				sb.append(getdocumentParameters);
			}
		} else {
			throw new RuntimeException("Unknown operation: " + operation);
		}

		sb.append(getPostForDeviceType(deviceType, fromChrome));
		// Closes the javascript:(function() { that getHeader opens for Android outside Chrome.
		if (deviceType == DeviceType.ANDROID && !fromChrome) {
			sb.append("})()");
		}
		return sb;
	}

	public static String getReadyState() {
		initScripts();
		return getReadyState;
	}
	
	/**
	 * Finds ";prefix=" and returns the text up to the next ';' or the end of the string, together
	 * with the span it occupies. For "#a;__iframe_id=f1" with prefix "__iframe_id" the text is
	 * "f1". Returns null when the marker is absent.
	 */
	private static ElementInfo findExtraValue(final String sb, final String prefix){
		final String pattern = ";" + prefix + "=";
		final int reqPos1 = sb.indexOf(pattern);
		if(reqPos1 > -1){
			int reqPos2 = sb.indexOf(';', reqPos1 + 1);
			if(reqPos2 < 0) {
				reqPos2 = sb.length();
			}
			final String arg = sb.substring(reqPos1 + pattern.length(), reqPos2);
			final int from = reqPos1;
			final int to =  reqPos2;
			return new ElementInfo(from, to, arg);	
		}
		return null;
	}

	/**
	 * The name marker takes precedence over the id marker; returns null when neither is present.
	 */
	private static String[] createIFrameLocatorValue2(String value) {
		String[] iframeLocatorValue = null;

		ElementInfo foundIFrameName = findExtraValue(value, "__iframe_name");
		if (foundIFrameName != null) {
			iframeLocatorValue = new String[] { "name", foundIFrameName.getName() };
		}else{
			ElementInfo foundIFrameId = findExtraValue(value, "__iframe_id");
			if (foundIFrameId != null) {
				iframeLocatorValue = new String[] { "id", foundIFrameId.getName() };
			}
		}
		return iframeLocatorValue;
	}



	/**
	 * Returns {"name", n} or {"id", n} for the iframe marker in value, checking the name marker
	 * first. For "#btn;__iframe_name=main" it returns {"name","main"}.
	 */
	public static String[] createIFrameLocatorValue(String value) {
		String[] iframeLocatorValue = null;
		final String IFRAME_NAME = ";__iframe_name=";
		int pos = value.indexOf(IFRAME_NAME);
		if (pos > -1) {

			int pos2 = value.indexOf(';', pos + 1);
			if(pos2 < 0) {
				pos2 = value.length();
			}
			final String name = value.substring(pos + IFRAME_NAME.length(), pos2);
			iframeLocatorValue = new String[] { "name", name };
		} else {
			final String IFRAME_ID = ";__iframe_id=";
			pos = value.indexOf(IFRAME_ID);
			if (pos > -1) {
				int pos2 = value.indexOf(';', pos + 1);
				if(pos2 < 0) {
					pos2 = value.length();
				}
				final String name = value.substring(pos + IFRAME_ID.length(), pos2);
				iframeLocatorValue = new String[] { "id", name };
			}
		}
		return iframeLocatorValue;
	}

	/**
	 * The pattern requires a trailing ';'. "#a;__iframe_name=f;" becomes "#a", while
	 * "#a;__iframe_name=f" is returned unchanged.
	 */
	public static String removeIframe(String value) {
		String pattern = ";__iframe_(name|id)=([^;])*;";
		String replace = "";
		value = value.replaceAll(pattern, replace);
		return value;
	}

	/**
	 * Drops everything from the iframe marker onward and appends the iframe setup with only one of
	 * the two placeholders filled. For "#btn;__iframe_id=f1" the value becomes "#btn", IFRAMENAME
	 * is empty and IFRAMEID is "f1".
	 */
	private static String setupIframe(String value, StringBuffer sb) {
		final String IFRAME_NAME = ";__iframe_name=";
		int pos = value.indexOf(IFRAME_NAME);
		if (pos > -1) {
			int pos2 = value.indexOf(';', pos + 1);

			if(pos2 < 0) {
				pos2 = value.length();
			}
			final String name = value.substring(pos + IFRAME_NAME.length(), pos2);
			String iframeInit = value.substring(0, pos);
			sb.append(initIframe.replaceAll("\\{IFRAMENAME\\}", name).replaceAll("\\{IFRAMEID\\}", ""));
			value = iframeInit;
		} else {
			final String IFRAME_ID = ";__iframe_id=";
			pos = value.indexOf(IFRAME_ID);
			if (pos > -1) {
				int pos2 = value.indexOf(';', pos + 1);
				if(pos2 < 0) {
					pos2 = value.length();
				}
				final String name = value.substring(pos + IFRAME_ID.length(), pos2);
				String iframeInit = value.substring(0, pos);
				sb.append(initIframe.replaceAll("\\{IFRAMENAME\\}", "").replaceAll("\\{IFRAMEID\\}", name));
				value = iframeInit;

			}

		}
		return value;
	}

	/**
	 * Returns the same getPosition fragment for every supported type and throws for any other
	 * type.
	 */
	private static String getScriptGetPosition(DeviceType deviceType) {
		String os = null;
		if (deviceType == DeviceType.ANDROID) {
			os = getPosition;
		} else {
			if (deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP) {
				os = getPosition;
			} else {
				if (deviceType == DeviceType.WP8) {
					os = getPosition;
				} else {
					if (deviceType == DeviceType.BB) {
						os = getPosition;
					} else {
						throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
					}
				}
			}
		}
		return os;
	}

	/**
	 * Maps a device type to the os name written into the script header; IOS and IOS_APP both map
	 * to "ios".
	 */
	private static String getOsFromDeviceType(DeviceType deviceType) {
		String os = null;
		if (deviceType == DeviceType.ANDROID) {
			os = OS_ANDROID;
		} else {
			if (deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP) {
				os = OS_IOS;
			} else {
				if (deviceType == DeviceType.WP8) {
					os = OS_WINDOWS_PHONE;
				} else {
					if (deviceType == DeviceType.BB) {
						os = OS_BB;
					} else {
						throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
					}
				}
			}
		}
		return os;
	}

	public Rectangle asRectangle() {
		Rectangle rect = new Rectangle(getLocation().x, getLocation().y, getSize().getWidth(), getSize().getHeight());
		log.trace("Web element enclosing rectangle: " + rect);
		return rect;
	}

	/**
	 * Android outside Chrome gets the Android fragment. Chrome on any type, iOS, BlackBerry and
	 * WP8 get the iOS fragment.
	 */
	private static String getPostIdentForDeviceType(DeviceType deviceType, boolean fromChrome) {
		String os = null;
		if (deviceType == DeviceType.ANDROID && !fromChrome) {
			os = postIdentAndroid;
		} else {
			if (fromChrome|| deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP || deviceType==DeviceType.BB) {
				os = postIdentIOS;
			} else {
				if (deviceType == DeviceType.WP8) {
					os = postIdentIOS;
				} else {
					throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
				}
			}
		}
		return os;
	}

	private static String getPostForDeviceType(DeviceType deviceType, boolean fromChrome) {
		String os = null;
		if (!fromChrome && deviceType == DeviceType.ANDROID) {
			os = postAndroid;
		} else {
			if ( fromChrome|| deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP || deviceType == DeviceType.BB) {
				os = postIOS;
			} else {
				if (deviceType == DeviceType.WP8) {
					os = postIOS;
				} else {
					throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
				}
			}
		}
		return os;
	}

	public WebElement getWebViewElement() {
		return webViewElement;
	}

	/**
	 * Android outside Chrome opens a self-invoking javascript: function, which initScript closes
	 * at the end. The other platforms get plain declarations. A null params appears in the script
	 * as the string 'null'.
	 */
	private static String getHeader(String osType, String tagName, String value, int index, String params, boolean isExcactValue, int pointX, int pointY,
			boolean fromChrome,double osVersion) {
		String ret = null;
		if (osType.equals(OS_ANDROID) && !fromChrome) {
			ret = "javascript:(function() {" + 
			" var os = '"+ osType + "';" +
			" var tagName = '"+ tagName + "';" +
			" var value = \"" + value + "\";"+ 
			" var index = "+ index + ";" +
			" var params = '"+ params + "';" +
			" var exact = "+ isExcactValue + ";" +
			" var coordX = "+ pointX + ";" +
			" var coordY = "+ pointY + ";"+
			" var osVersion = " + osVersion + ";";
	}else{
			ret = "var os = '"+ osType + "';" +
					" var tagName = '"+ tagName + "';" +
					" var value = \"" + value + "\";"+ 
					" var index = "+ index + ";" +
					" var params = '"+ params + "';" +
					" var exact = "+ isExcactValue + ";" +
					" var coordX = "+ pointX + ";" +
					" var coordY = "+ pointY + ";"+
					" var osVersion = " + osVersion + ";";
		}
		return ret;
	}

	/**
	 * Spaces are ignored when checking for the javascript: wrapper. When the wrapper is present,
	 * the console.log call goes right after its first '{' so it stays inside the function.
	 * Otherwise it is put at the front.
	 */
	public static String addTimeStamp(String js) {
		String prefix = "javascript:(function(){";
		if (js.replaceAll(" ", "").startsWith(prefix)) {
			return js.replaceFirst("\\{", "{" + "console.log('" + System.currentTimeMillis() + "');" + "\n");
		} else {
			return js = "console.log('" + System.currentTimeMillis() + "');" + "\n" +js;
		}
	}

	public boolean isChrome() {
		return chrome;
	}

	public void setChrome(boolean fromChrome) {
		this.chrome = fromChrome;
	}

	/**
	 * fileName holds script text, not a path. Text that already starts with "javascript:" is
	 * returned as is. Otherwise the platform's post-ident fragment is put in front, and the post
	 * fragment is appended unless the marker string is present. On a read failure the text built
	 * so far is returned.
	 */
	public static String initAndCompressWithJsonResult(String fileName, boolean isIos,double osVersion) {
		String js = fileName;
		try {
			if (!js.startsWith("javascript:")){
				if (isIos){
					js ="var result = null; var element = \""+"\";"+initAndCompress("/com/torlelin/device/js/postIdentIOS.js") + js;
					if (!js.contains("var postScriptLoaded = true;)")) {
						js = js + initAndCompress("/com/torlelin/device/js/postIOS.js");
					}					
				}else{
					js = "javascript:(function() { var result = null; var element = \"" + "\";" +(osVersion > 0 ?("var osVersion = " + osVersion + ";"): "") +initAndCompress("/com/torlelin/device/js/postIdentAndroid.js") + js;
						if (!js.contains("var postScriptLoaded = true;)")) {
							js = js + initAndCompress("/com/torlelin/device/js/postAndroid.js");
						}
						js = js + " })()";
					}
			}
		} catch (IOException e) {  }
		return js;
	}

	/**
	 * Makes the next getLocation or getSize run the position script again.
	 */
	public void resetLocation() {
		locationInit = false;
	}

	/**
	 * Needs an earlier location lookup, because it reads webLocationOfElement. It temporarily
	 * switches to the forced cssAndLocation locator, with the last rectangle as value; for
	 * example, (10,20,30,40) becomes "10,20,30,40". The finally block restores method and value
	 * even if the lookup throws.
	 */
	public void doForcedScroll() {
		log.debug("Web - will force an auto scroll of element into view");
		String prevMethod = this.method, prevValue = this.value;
		this.method = "cssAndLocationForced";
		this.value = "" + webLocationOfElement.x + "," + webLocationOfElement.y + ","
			+ webLocationOfElement.width + "," + webLocationOfElement.height;
		try {
			initLocation(true, null);
		} finally {
			this.method = prevMethod;
			this.value = prevValue;
		}
	}

	/**
	 * A numeric locator is used as an index. Otherwise the locator is tried at index 0 and, if
	 * ElementNotFoundException is thrown, at index 1.
	 */
	public static WebElement getIosWebElement(final ExtendedDeviceController extendedDeviceController, final String webLocator) {
		WebElement rootWebElement;
		if (webLocator != null && webLocator.matches("-?\\d+")) {
			rootWebElement = extendedDeviceController.findElementBy(null, Integer.parseInt(webLocator), null);
		}else {
			try {
				rootWebElement = extendedDeviceController.findElementBy(webLocator, 0, null);
			} catch (ElementNotFoundException e) {
				rootWebElement = extendedDeviceController.findElementBy(webLocator, 1, null);
			}
		}
		return rootWebElement;
	}

}
