package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.dumptree.DumpWriter;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageRegionBuilder;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.agent.appium.ElementCountWaiter;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.cache.ElementCache;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardsCommand;
import com.torlelin.image.agent.commands.sim.SetSimCardCommand;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.locator.SearchCriteria;
import com.torlelin.imagestudio.model.PlatformType;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.ThreadWaits;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class Controller
        implements ElementQuery, AgentCommands {

    private static final Logger log = Logger.getLogger(Controller.class.getName());

    /**
     * Evaluated once when the class loads. It is 2 when change-screen is enabled and 0 otherwise,
     * so it can be ORed into the response flags without adding a bit when the feature is off.
     */
    private static final int CHANGE_SCREEN_OPERATION =
            (ProjectManager.getInstance().isChangeScreenEnabled() ? 1 : 0) << 1;

    private int defaultClickDownTime = 100;

    private boolean inRecovery = false;

    private boolean webAutoScroll = true;

    private DumpNode lastWebDump;

    private DumpNode lastDumpKeybord;

    private DumpNode lastDumpNonInstrumented;

    private String defaultWebView = null;

    private String appTitle1;

    private int appX = -1;

    private int appY = -1;

    private int currentWindowId = -1;

    private Integer clickTimeout = 10000;

    private final ElementCache mAppiumCache = new ElementCache();

    private String textColor = null;

    private LinkedHashMap<String, XPathListenerConfig> xpathListeners = new LinkedHashMap<String, XPathListenerConfig>();

    @RpcHidden
    public List<String> findElements(BaseStrategy context, String parentXPath, String locator, String value) {
        checkStop();
        if (context == null) {
            throw new InternalException(null, "'context' is null", InternalException.USER_INPUT_ERROR);
        }

        if (locator == null) {
            throw new InternalException(null, "'by' is null", InternalException.USER_INPUT_ERROR);
        } else if (!"xpath".equalsIgnoreCase(locator)) {
            throw new InternalException(null, "'by' = '" + locator + "'. Only by='xpath' syntax supported", InternalException.USER_INPUT_ERROR);

        }

        if (value == null) {
            throw new InternalException(null, "'value' is null", InternalException.USER_INPUT_ERROR);
        }
        String qzone = parentXPath != null && !parentXPath.trim().isEmpty() ? "parentXPath='"
                + parentXPath + "'" : "parentXPath is empty";
        String appType = context.getAppType().dt;

        loginfo(String.format("Find Element [zone='%s' %s by='%s' value='%s']", qzone,
                appType, locator, value));

        String absoluteXPath = CacheEntry.qualifyXpath(parentXPath, value);
        String locatorValue = locator + "=" + absoluteXPath;

        ElementCountWaiter elementCountWaiter = new ElementCountWaiter(this, appType, locatorValue,
                getWindow(), clickTimeout);

        elementCountWaiter.run();
        try {
            // The wait is never shorter than 3000 ms. For example, a clickTimeout of 10000 waits
            // 10000 ms, while a clickTimeout of 1000 still waits 3000 ms.
            elementCountWaiter.join(Math.max(clickTimeout, 3000));
        } catch (InterruptedException e) {
            // Restoring the interrupted flag lets callers further up the stack still see the
            // interruption after it is wrapped in a RuntimeException.
            Thread.currentThread().interrupt(); // Restore the interrupted status
            throw new RuntimeException("Interrupted while waiting for element count", e);
        }

        int count = elementCountWaiter.getCount();
        // No matches is not an error here; the caller gets an empty list, so a missing element is
        // reported as "none found" rather than as a failure.
        if (count == 0) {
            return new ArrayList<>();
        }

        RecognitionMethod checkZoneAndElement = checkZoneAndElement(appType, value);

        List<String> elements = new ArrayList<>();
        int searchOpt = 2;
        // The index starts at 1 because it is fed to an indexed XPath, whose positions are
        // 1-based.
        for (int i = 1; i <= count; i++) {
            String elementName = CacheEntry.indexedXpath(absoluteXPath, i);
            ImageRegion defaultImageRegion = waitForElementInt(
                    appType, "xpath=" + elementName, 0, clickTimeout,
                    getWindow(), checkZoneAndElement, searchOpt, null, textColor, null);
            // The returned strings are ids issued by the cache, not XPaths.
            // getElementDataFromAppiumId resolves them back to their entries.
            elements.add(mAppiumCache.add(context, elementName, defaultImageRegion));
            // Only the first element is searched with option 2. Every later index uses 10, so
            // moving this assignment changes how the first lookup behaves.
            searchOpt = 10;
        }

        return elements;
    }

    @RpcHidden
    public CacheEntry getElementDataFromAppiumId(String id) {
        return mAppiumCache.getById(id);
    }

    public Map<?, Object> getCurrentBrowserTabId() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Current Window Handle.");
            DeviceDriver uiHandler = getUiHandler();
            // Handlers that are not a Device are reported as "no device" instead of being called.
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            String tabId = uiHandler.getCurrentBrowserTabId();
            getSt().setText(tabId);
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get current Window Handle.");
        }
    }

    public Map<?, Object> getBrowserTabIdList() {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Get Current Window Handles.");
            DeviceDriver uiHandler = getUiHandler();
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            List<String> tabIds = uiHandler.getBrowserTabIds();
            getSt().setTexts(tabIds.toArray(new String[0]));
            getSt().setStatus(true);
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to get Window Handles.");
        }
    }

    public Map<?, Object> switchToBrowserTab(String tab) {
        try {
            checkStop();
            setCommandLogLine(getSt(), "Switch to Window.");
            DeviceDriver uiHandler = getUiHandler();
            if (!(uiHandler instanceof Device)) return buildExceptionResponse(null, "No device is set.");
            boolean switched = uiHandler.hasFeature(tab);
            getSt().setStatus(switched);
            return buildResponse(5);
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to Switch to Window.");
        }
    }


    /**
     * The name comparison ignores case. Any name other than web, native or non-instrumented is
     * rejected as user input.
     */
    private Document dump(String dumpType) {
        DumpType type = null;
        if (dumpType.equalsIgnoreCase("web")) {
            type = DumpType.WEB;
        } else if (dumpType.equalsIgnoreCase("native")) {
            type = DumpType.APP;
        } else if (dumpType.equalsIgnoreCase("non-instrumented")) {
            type = DumpType.OUT_APP;
        } else {
            throw new InternalException(null, "Dump type is not supported: "
                                              + dumpType, InternalException.USER_INPUT_ERROR);
        }

        DumpNode dump = DeviceDumps.getDump(type, (Device) getUiHandler(),
                defaultWebView);
        return DumpWriter.toXmlDocument(dump, false);
    }

    /**
     * The check fails only when both width and height are 0. A region that is 0 wide but not 0
     * high passes. If the property cannot be read, the assertion stays on.
     */
    private void assertElementDimension(ImageRegion region) {
        boolean assertDimension = true;
        try {
            assertDimension = ProjectManager.getInstance().getCurrentProject()
                    .getBooleanProperty(ProjectProperty.ASSERT_ELEMENT_DIMENSION);
        } catch (InternalException e) {
            log.debug("Could not parse property, using true a default.", e);
        }

        if (assertDimension && region != null) {
            int width = region.getWidth();
            int height = region.getHeight();
            if (width == 0 && height == 0) {
                throw new InternalException(
                        null,
                        "Element can't have zero size. To disable this assertion use "
                        + ProjectProperty.ASSERT_ELEMENT_DIMENSION
                        + "=false in app.properties.",
                        InternalException.OPERATION_FAILURE);
            }
        }
    }

    private ImageRegion getIdleObjPosition(String elementData, String zone,
                                           int index, Rectangle regionRect, boolean canReuseDump,
                                           Rectangle hintRect, boolean clickableAttr) {

        // A cache hit returns straight away, with no dump taken, no visibility check and no
        // busy/idle wait.
        ImageRegion cachedRegion = mAppiumCache.find(zone, elementData);
        if (cachedRegion != null) {
            return cachedRegion;
        }

        // This default of 1500 ms is used when the project property cannot be read.
        int idleTimeout = 1500;
        boolean assertIdle = false;

        Device device = (Device) getUiHandler();

        try {
            idleTimeout = ProjectManager.getInstance().getCurrentProject()
                    .getIntProperty(ProjectProperty.ELEMENT_IDLE_TIMEOUT);
        } catch (Exception e) {
            log.warn("Using default value: " + idleTimeout, e);
        }

        try {
            assertIdle = device.isIdleAssertionEnabled();
        } catch (Exception e) {
            log.warn("Using default value: " + assertIdle, e);
        }

        ImageRegion region = null;
        StopWatch sw = new StopWatch();
        sw.start();
        // The loop polls every 40 ms until the element reports not busy or idleTimeout has
        // elapsed. The first pass does not sleep, because region is still null.
        do {
            if (null != region) {
                log.debug("Element is busy being drawn, waiting for it to complete loading");
                ThreadWaits.sleep(40L);
            }

            // Listeners run before the zone search. A matching listener throws
            // XPathListenerException, which ends this lookup.
            DumpNode dump = checkMobileListeners(regionRect, zone);
            if (dump == null) {
                if (PlatformType.NATIVE.is(zone)) {
                    dump = getDumpSearch(canReuseDump, null, false);

                } else if (PlatformType.WEB.is(zone)) {
                    // The previous web dump is reused only when the caller allows it. Otherwise a
                    // fresh dump is taken and remembered for the next reuse.
                    if (null != lastWebDump && canReuseDump) {
                        dump = lastWebDump;
                    } else {
                        WebDumpLoader webDumpSource = HybridWebElement.createWebDump(device, defaultWebView);
                        DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                        DumpWebElement imageElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                        UIElementDumpNode.markOnScreen(imageElement, device.getScreenBounds());
                        UIElementDumpNode.markTop(imageElement);

                        dump = imageElement;
                        lastWebDump = dump;
                    }
                }
            }

            if (dump == null) {
                throw new InternalException(null,
                        "Can't get dump from Device",
                        InternalException.ELEMENT_IDENTIFICATION);
            }

            ImageRegion futureRegion = ElementFinder.getInstance().findNth(
                    index, regionRect,
                    clickableAttr, hintRect, elementData, dump);

            boolean isRegionVisible = true;
            if (null != futureRegion) {
                SearchCriteria searchCriteria = new SearchCriteria(index, regionRect,
                        clickableAttr, hintRect);
                isRegionVisible = device.isOnScreen(futureRegion.asRectangle(),
                        searchCriteria, futureRegion.getSearchElement().isWeb());
            }

            // scroll the element into view
            if (webAutoScroll && null != futureRegion
                    && (!isRegionVisible || futureRegion.getSearchElement().isEditable())
                    && futureRegion.getSearchElement() instanceof DumpWebElement) {
                try {
                    if (!isRegionVisible) {
                        ((DumpWebElement) futureRegion.getSearchElement())
                                .execute(device, ImageOperationType.FORCE_MAKE_VISIBLE);
                    } else {
                        ((DumpWebElement) futureRegion.getSearchElement())
                                .execute(device, ImageOperationType.MAKE_VISIBLE);
                    }
                    // Scrolling moves elements, so the page is dumped again and the element is
                    // searched again to get its post-scroll coordinates.
                    WebDumpLoader webDumpSource = HybridWebElement.createWebDump(device, defaultWebView);

                    DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                    DumpWebElement imageElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                    UIElementDumpNode.markOnScreen(imageElement, device.getScreenBounds());
                    UIElementDumpNode.markTop(imageElement);

                    futureRegion = ElementFinder.getInstance().findNth(
                            index, regionRect,
                            clickableAttr, hintRect, elementData, imageElement);

                } catch (Exception e) {
                    // A scroll failure is only logged, and the region found before scrolling is
                    // kept.
                    log.warn("Failed to scroll the element into view", e);
                }
            }

            // Missing on the first pass returns null without waiting. Missing on a later pass
            // keeps the last region seen, so the loop goes on checking that region's busy flag.
            if (null == futureRegion && null == region) {
                // no element found right away, time out immediately.
                return null;
            } else if (null != futureRegion) {
                region = futureRegion;
            } else {
                log.warn("The element was found in a busy state, and disappeared before exceeding timeout");
            }

            String busyPropertyValue = null;
            try {
                busyPropertyValue = region.getSearchElement()
                        .getPropertyValue("busy");
                // A missing busy property counts as not busy, because the default is false.
                if (!StringHelper.toBoolean(busyPropertyValue, false)) {
                    return region;
                }
                // else, objects is busy

            } catch (InternalException e) {
                log.error("Cannot parse busy property value: '"
                        + busyPropertyValue + "'.", e);
                // return the object on a parsing exception.
                return region;
            }

        } while (sw.getTime() < idleTimeout);

        log.debug("Reached idle timeout: " + idleTimeout + "ms");

        // element is still considered busy after the timeout
        if (assertIdle) {
            throw new InternalException(
                    null,
                    "The element was found in a busy state. It is still busy after exceeding a timeout of: "
                    + idleTimeout
                    + "[milliseconds].\n"
                    + "To disable the idle assertion use: "
                    + ProjectProperty.ASSERT_ELEMENT_IDLE
                    + "=false in app.properties.",
                    InternalException.OPERATION_FAILURE);
        }

        return region;
    }

    private int getScreenLimitation(int position, int dimension, double adjustVal) {
        return (int) ((position + dimension) * adjustVal);
    }

    private DumpNode checkMobileListeners(Rectangle regionRect, String zone) {

        DumpNode result = null;
        DumpWebElement imageElementWeb = null;
        DumpNode imageElement = null;

        DeviceDriver uiHandler1 = getUiHandler();
        boolean webException = false;

        // Listeners are not evaluated while in recovery, so recovery actions cannot retrigger
        // them.
        if (!inRecovery) {

            ImageRegion futureRegion = null;
            // The listeners are held in a LinkedHashMap, so they are checked in insertion order
            // and the first one that matches wins. At most one native dump and one web dump are
            // taken per call, and they are shared by all listeners.
            Iterator<String> iterator = xpathListeners.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                XPathListenerConfig xpathListener = xpathListeners.get(name);
                String xpath = xpathListener.xpath;
                // The "xpath=" prefix is stripped case-insensitively. It is 6 characters long, so
                // "XPATH=//a" becomes "//a".
                if (xpath.toLowerCase().startsWith("xpath=")) {
                    xpath = xpath.substring(6);
                }
                String type = xpathListener.type;

                try {
                    if (PlatformType.NATIVE.is(type) && imageElement == null) {
                        ((Device) uiHandler1).setVerbose(true);
                        imageElement = getDumpSearch(false, null, false);
                        ((Device) uiHandler1).setVerbose(false);
                    } else if (PlatformType.WEB.is(type) && imageElementWeb == null
                               && !webException) {
                        try {
                            ((Device) uiHandler1).setRecordingEnabled(true);
                            WebDumpLoader webDumpSource = HybridWebElement.createWebDump((Device) uiHandler1, defaultWebView);

                            DumpTreeNode mockBaseDump = new DumpTreeNode(null, null);
                            DumpWebElement webElement = new DumpWebElement(mockBaseDump, webDumpSource, null);
                            UIElementDumpNode.markOnScreen(webElement, ((Device) uiHandler1).getScreenBounds());
                            UIElementDumpNode.markTop(webElement);

                            imageElementWeb = webElement;

                        } catch (Exception e) {
                            // After one web dump failure, no further web dumps are attempted
                            // during this call, even if more web listeners follow.
                            webException = true;
                        } finally {
                                ((Device) uiHandler1).setRecordingEnabled(false);

                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to take " + type + " dump. " + e.getMessage());
                    ((Device) uiHandler1).setVerbose(false);
                }

                if (PlatformType.WEB.is(type) && imageElementWeb != null) {
                    futureRegion = ElementFinder.getInstance().findNth(0, regionRect, false, null, xpath, imageElementWeb);
                } else if (PlatformType.NATIVE.is(type) && imageElement != null) {
                    futureRegion = ElementFinder.getInstance().findNth(0, regionRect, false, null, xpath, imageElement);
                }

                if (null != futureRegion) {
                    log.info("xpath listener identified: " + xpath);
                    XPathListenerException e = new XPathListenerException();
                    e.listener = xpathListener;
                    throw e;

                }

            }
        }

        // The dump that matches the zone is handed back so getIdleObjPosition can search it
        // without dumping again. The result is null when no dump of that kind was taken.
        if (PlatformType.NATIVE.is(zone)) {
            result = imageElement;
        } else if (PlatformType.WEB.is(zone)) {
            result = imageElementWeb;
        }

        return result;
    }

    private DumpNode getDumpSearch(boolean canReuseDump, DeviceDriver deviceHandler, boolean ignored) {
        // Native dumps are cached in lastDumpKeybord and reused only when canReuseDump is true.
        // The boolean third parameter plays no part in the result.
        DumpNode recognition_new = !canReuseDump || lastDumpKeybord == null ? null
                : lastDumpKeybord;
        if (recognition_new == null) {
            if (deviceHandler == null)
                deviceHandler = getUiHandler();
            if (deviceHandler instanceof Device) {
                recognition_new = lastDumpKeybord = deviceHandler.getDump();
            } else {
                throw new InternalException(null,
                        "Can't get UI dump; No Device is set.",
                        InternalException.USER_INPUT_ERROR);
            }
        }
        return recognition_new;
    }

    /**
     * This overload is chosen by passing a DumpOptions argument. It caches in its own field,
     * separate from the native dump cache.
     */
    private DumpNode getDumpSearch(boolean canReuseDump, DeviceDriver deviceHandler, DumpOptions dumpOptions) {
        DumpNode recognition_new = !canReuseDump || lastDumpNonInstrumented == null ? null
                : lastDumpNonInstrumented;
        if (recognition_new == null) {
            if (deviceHandler == null)
                deviceHandler = getUiHandler();
            {
                recognition_new = lastDumpNonInstrumented = deviceHandler.dumpUi(
                        dumpOptions);
            }
        }
        return recognition_new;
    }

    @Override
    public Map<String, ?> click(String zone, String element, int x, int y) {
        return click(zone, element, x, y, 0, 0);
    }

    public Map<String, ?> rightClick(String zone, String element, int x, int y,
                                    int iterations, int interval) {
        return clickInt(zone, element, x, y, iterations, interval, true,
                defaultClickDownTime);
    }

    public Map<String, ?> click(String zone, int element, int x, int y,
                                int iterations, int interval) {
        return click(zone, String.valueOf(element), x, y, iterations, interval);
    }

    public Map<String, ?> click(String zone, String element, int x, int y,
                                int iterations, int interval) {
        return clickInt(zone, element, x, y, iterations, interval, false,
                defaultClickDownTime);
    }

    @Override
    public Map<String, ?> clickCoordinate(int x, int y, int fingerId) {
        setCommandLogLine(getSt(), "Click at window offset x: " + x + ", y: " + y);

        try {
            boolean exists = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (exists) {
                getSt().setStatus(true);

                // add click point to image
                Point scaled = new Point(appX + x, appY + y);
                // The marker is a 9x9 box centred on the click point, with its corner 4 pixels up
                // and left. For example, x=100 with appX=0 covers 96 to 104.
                ImageRegionBuilder imageRegionBuilder = ImageRegion.newBuilder()
                        .withScreen(getScreen(true))
                        .withCenter(scaled)
                        .cornerAtCenter()
                        .withHeight(9).withWidth(9)
                        .withPosition(new Point(appX + x - 4, appY + y - 4));
                Object webElement = null;

                getSt().setRegion(imageRegionBuilder.build());

                if (null == webElement) {
                    getUiHandler().performSwipe(getAppTitle(), currentWindowId, appX + x, appY + y, fingerId, false, defaultClickDownTime);
                }
                new Point(appX + x, appY + y);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to click at x: " + x + ", y: " + y, 5);
        }

        // The flags 1 and 4 are always set. Bit 2 is added only when change-screen is enabled.
        return buildResponse(1 | CHANGE_SCREEN_OPERATION
                             | 4);
    }

    public Map<String, ?> forceTouch(String zone, String element, int viewIndex, int pressDuration, int touchForce, int dx, int dy, int pauseBetween) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Force touch on element '" + element + "'"
                                   + (zone != null ? " in zone " + zone : ""));
        try {
            checkStop();
            RecognitionMethod[] recogMethod = {checkZoneAndElement(zone, element)};
            ImageRegion region = waitForElementInt(zone, element,
                    viewIndex, 10000, getWindow(), recogMethod[0], 0, null, textColor, null);

            getSt().setRegion(region);
            if (getSt().getRegion() != null) {
                Point p = getSt().getRegion().getCenter();
                // Force is clamped to the range 0..100. For example, 150 becomes 100 and -5
                // becomes 0, and each clamp is logged.
                if (touchForce > 100) {
                    touchForce = 100;
                    log.warn("Limited force to max value (100%)");
                } else if (touchForce < 0) {
                    touchForce = 0;
                    log.warn("Limited force to min value (0%)");
                }
                drawArrowWithinBoundaries(dx, dy, p);
                getUiHandler().performTouchSequence(p.x, p.y, pressDuration, touchForce, dx, dy, pauseBetween);
                getSt().setElementFound(true);
                getSt().setStatus(true);
            } else {
                getSt().setElementFound(false);
                getSt().setStatus(false);
            }
            return buildResponse(5 | CHANGE_SCREEN_OPERATION);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to force touch on element", 5);
        }
    }

    /**
     * The arrow end is clamped to the screen. For example, start x 300 with dx 200 on a 400-wide
     * screen gives toX = 400. Start x 50 with dx -80 gives toX = 0.
     */
    private void drawArrowWithinBoundaries(int dx, int dy, Point start) {
        DeviceDriver deviceHandler = getUiHandler();
        int screenHeight = (int) deviceHandler.getScreenSize().getHeight();
        int screenWidth = (int) deviceHandler.getScreenSize().getWidth();
        int toX, toY;
        if (dx > 0) {
            if ((start.x + dx) <= screenWidth)
                toX = start.x + dx;
            else
                toX = screenWidth;
        } else {
            if ((start.x + dx) > 0)
                toX = start.x + dx;
            else
                toX = 0;
        }
        if (dy > 0) {
            if ((start.y + dy) <= screenHeight)
                toY = start.y + dy;
            else
                toY = screenHeight;
        } else {
            if ((start.y + dy) > 0)
                toY = start.y + dy;
            else
                toY = 0;
        }
        getSt().setArrowStart(new Point(start.x, start.y));
        getSt().setArrowEnd(new Point(toX, toY));
        deviceHandler.getDistance(getSt().getArrowStart(), getSt().getArrowEnd(), false, false);
    }

    /**
     * Clicks with a click down time of 2 seconds.
     */
    public Map<String, ?> longClick(String zone, String element, int x, int y,
                                    int iterations, int interval) {
        // A click-down time of 2000 ms is what distinguishes a long click from a normal click.
        return clickInt(zone, element, x, y, iterations, interval, false, 2000);
    }

    /**
     * convert percentage (x) to correct click position (on X axe) on the
     * screen.
     */
    public Map<String, ?> p2cx(int row_x) {
        setCommandLogLine(getSt(), "Percentage to pixels");
        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(5);

        Point point = p2cPoint(row_x);

        if (point != null) {
            response.put("pixel", point.x);
            response.put("text", "Pixels: " + point.x);
        } else {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to get screen dimension");
            response = buildResponse(5);
        }
        return response;
    }

    /**
     * convert percentage (y) to correct click position (on Y axe) on the
     * screen.
     */
    public Map<String, ?> p2cy(int row_y) {
        setCommandLogLine(getSt(), "Percentage to pixels");
        getSt().setStatus(true);
        Map<String, Object> response = buildResponse(5);

        Point point = p2cPoint(row_y);

        if (point != null) {
            response.put("pixel", point.y);
            response.put("text", "Pixels: " + point.y);
        } else {
            getSt().setStatus(false);
            getSt().setErrorMessage("Failed to get screen dimension");
            response = buildResponse(5);
        }
        return response;
    }

    @Override
    public Map<String, ?> getConnectedDevices() {
        setCommandLogLine(getSt(), "Collect all the connected devices");
        getSt().setStatus(true);
        String text = "";
        // Only devices in the Ready, Open or Unknown states are listed, one device-info line each.
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getStatus() == DeviceStatus.Ready
                || device.getStatus() == DeviceStatus.Open
                || device.getStatus() == DeviceStatus.Unknown) {
                text += device.getDeviceInfo().toString() + "\n";
            }
        }

        getSt().setText("\nconnected devices:\n" + text);
        Map<String, Object> response = buildResponse(5);
        response.put("text", text);
        return response;
    }

    public Map<String, ?> getSimCard() {
        return executeCommand(new GetSimCardCommand(getSt(), 5));
    }

    public Map<String, ?> getSimCards(boolean activeSimCardsOnly) {
        return executeCommand(new GetSimCardsCommand(getSt(), activeSimCardsOnly, 5));
    }

    public Map<String, ?> setSimCard(String simCardName) {
        return executeCommand(new SetSimCardCommand(getSt(), simCardName, 5));
    }

    private Map<String, ?> executeCommand(BaseCommand command) {
        // The device is looked up or created from appTitle1. Its serial number is appended as a
        // command argument before execute runs.
        Device device = DeviceManager.getInstance().getOrCreateDevice(appTitle1);
        if (null != device) {
            try {
                command.addArgument(device.getDeviceInfo().getSerialNumber());
                command.execute();
            } catch (Exception e) {
                return buildExceptionResponse(e, e.getMessage());
            }
        } else {
            // Without a device the command is not executed; only the error message is set before
            // the response is built.
            command.getSt().setErrorMessage("You must set a device first");
        }
        return buildResponseFromCommandAction(command);

    }

}
