package com.torlelin.image.agent;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.screen.Frame2;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.ImageSearchState;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.wp.CoordinateElementLocator;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrMatch;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.StudioSettings;
import com.torlelin.utils.ThreadWaits;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.xpath.XPathExpressionException;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {
    /**
     * Bit 5 (value 32) is set in the response mode only when scroll-to-find is enabled in studio
     * settings; it is read once at class load, so later changes to the setting have no effect
     * until restart.
     */
    private static final int SCROLL_TO_FIND_OPERATION = (StudioSettings.getInstance().isScrollToFindEnabled() ? 1 : 0) << 5;
    private static final Logger log = Logger.getLogger(Controller.class.getName());
    public static ControllerUI controllerUI = new DefaultControllerUI();

    private boolean ignoreOcrRecommendation = false;
    private boolean webAutoScroll = true;
    private boolean ocrIgnoreKeySensitive = true;
    private Project project = null;
    private String language = null;
    private String defaultWebView = null;
    private LanguageProperties languageProperties = new LanguageProperties();
    private ZoneController zoneController;
    private Integer clickTimeout = 10000;
    private int sensitivity = 0;
    private int ocrZoom = -1;
    private boolean ocrProcessAll = false;
    private String ocrTrainingPath = null;
    private String textColor = null;
    private boolean onDeviceXPath = false;

    public Map<String, ?> verifyElementFound(String zone, String element, int index) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Verify '" + element + "' is found in zone '" + zone + "' index "
                + index);
        try {
            RecognitionMethod how = checkZoneAndElement(zone, element);
            if (winActiveWait(getSt())) {
                boolean nclick = false;
                // The "nclick:" prefix (any case) is honored only for WEB recognition. For other
                // methods it stays in the name that is searched.
                if (element != null && element.toLowerCase().startsWith("nclick:")
                        && how.equals(RecognitionMethod.WEB)) {
                    nclick = true;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, index, clickTimeout, getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                getSt().setFound(getSt().getRegion() != null);
                getSt().setStatus(getSt().isFound());
                if (!getSt().isStatus()) {
                    buildErrorMessage(getSt().getErrorMessage() != null ? getSt()
                            .getErrorMessage() : "Element " + element + " wasn't found");
                }

            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: "
                    + element, 5);
        }
        if ("WEB".equalsIgnoreCase(zone) && getSt().isFound()) {
            // A successful lookup in the WEB zone adds the scroll-to-find bit to the base mode 5;
            // a miss or any other zone reports plain 5.
            return buildResponse(5 | SCROLL_TO_FIND_OPERATION);
        } else {
            return buildResponse(5);
        }
    }


    /**
     * Translation applies only when a project is loaded; with no project the name is returned
     * unchanged, even if a translation exists.
     */
    private String modifyElementNameIfNeeded(String elementName) {

        if (project == null) {
            return elementName;
        }

        if (languageProperties.hasTranslation(elementName)) {
            return languageProperties.translate(elementName);
        } else {
            return elementName;
        }

    }

    public Map<String, ?> verifyElementNotFound(String zone, String element, int index) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Verify '" + element + "'"
                + (zone != null ? " in zone " + zone : "") + ", index: " + index
                + ", is not found");
        try {
            RecognitionMethod how = checkZoneAndElement(zone, element);
            if (winActiveWait(getSt())) {
                boolean nclick = false;
                if (element != null && element.toLowerCase().startsWith("nclick:")
                        && how.equals(RecognitionMethod.WEB)) {
                    nclick = true;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, index, 1, getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                getSt().setFound(getSt().getRegion() != null);
                // Success means the region is null. On success any exception recorded during the
                // search is cleared, so it is not reported.
                getSt().setStatus(getSt().isNotFound());
                if (!getSt().isStatus()) {
                    getSt().setErrorMessage("Element " + element + " was found");
                } else {
                    getSt().setException(null);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in finding element: "
                    + element, 5);
        }
        return buildResponse(5);
    }


    public Map<String, ?> waitForElement(String zone, String element, int index, int timeout) {
        CommandResult2 st = new CommandResult2();
        try {
            // The shared status object is disabled and a local CommandResult2 collects this
            // command's result, so the shared state is not overwritten.
            disableSt();
            ImageRegion pos = waitForElementPosition(zone, element, index, timeout, st);
            if (pos != null) {
                st.setElementBounds(new Rectangle(pos.getLocation(), new Dimension(pos.getWidth(), pos.getHeight())));
            }
            return buildResponseWithSt(st, 5);
        } catch (Throwable e) {
            return buildExceptionResponseWithSt(st, e,
                    "Failed to wait for element " + element, 5);
        }
    }

    ImageRegion waitForElementPosition(String zone, String element, int index, int timeout,
                                              CommandResult2 st) {
        checkStop();
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(st, "Wait for '" + element + "' in zone " + zone + ", timeout: "
                + timeout);
        RecognitionMethod how = checkZoneAndElement(zone, element);
        boolean nclick = false;
        if (element != null && element.toLowerCase().startsWith("nclick:")
                && how.equals(RecognitionMethod.WEB)) {
            nclick = true;
            element = element.substring("nclick:".length());
            log.debug("Will use nclick");
        }
        if (winActiveWait(st)) {
            st.setRegion(
                    waitForElementInt(zone, element, index, timeout, getWindow(), how, false, null, textColor, nclick, false, null, false, st));
            st.setFound(st.getRegion() != null);
            setStatusTextFound(st);
            // Status is true even when the element was not found; the outcome is carried by the
            // found flag and the text.
            st.setStatus(true);
        }
        return st.getRegion();
    }

    private void setStatusTextFound(CommandResult2 st) {
        st.setText("Found: " + st.isFound()
                + (st.getErrorMessage() != null ? ". " + st.getErrorMessage() : ""));
    }

    public Map<String, ?> waitForElementToVanish(String zone, String element, int index, int timeout) {
        try {
            checkStop();
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Wait for '" + element + "' in zone " + zone
                    + " to vanish, timeout: " + timeout);
            RecognitionMethod how = checkZoneAndElement(zone, element);
            boolean nclick = false;
            if (element != null && element.toLowerCase().startsWith("nclick:")
                    && how.equals(RecognitionMethod.WEB)) {
                nclick = true;
                element = element.substring("nclick:".length());
                log.debug("Will use nclick");
            }
            if (winActiveWait(getSt())) {
                long startTime = System.currentTimeMillis();
                while (true) {
                    checkStop();
                    getSt().setRegion(
                            waitForElementInt(zone, element, index, 0,
                                    getWindow(), how, (nclick ? 2 : 0), null, textColor, null));
                    // Here "found" means the element has vanished. Status is true whether it
                    // vanished or the timeout passed; only the found flag tells the two apart.
                    if (getSt().getRegion() == null) {
                        getSt().setFound(true);
                        getSt().setStatus(true);
                        break;
                    }
                    if (System.currentTimeMillis() - startTime > timeout) {
                        getSt().setFound(false);
                        getSt().setStatus(true);
                        break;
                    }
                    // The back-off here uses the total time waited so far, rounded down to whole
                    // hundreds: after 450 ms it sleeps 400 ms, and past 1000 ms it sleeps 1000 ms.
                    long timeToSleep = 0;
                    long now = System.currentTimeMillis() - startTime;
                    if (now < 100) {
                        timeToSleep = 100;
                    } else if (now > 1000) {
                        timeToSleep = 1000;
                    } else {
                        timeToSleep = (now / 100) * 100;
                    }
                    com.torlelin.utils.ThreadWaits.sleep(timeToSleep);
                }
                getSt().setText("Vanished: " + getSt().isFound());
            }
            return buildResponse(5);
        } catch (Throwable e) {
            return buildExceptionResponse(e,
                    "Failed to wait for element " + element, 5);
        }
    }


    @Override
    public Map<?, Object> waitForElementToAppear(String zone, String elementName, int index, int timeout,
                                            Rectangle parentPos, RecognitionMethod method, boolean nclick, String imageName,
                                            boolean fallbackImageQuery, boolean fallbackAreaContainment, Rectangle fallbackArea) {
        ImageRegion r = waitForElementInt(zone, elementName, index, timeout, parentPos, method, nclick, null,
                imageName, fallbackImageQuery, fallbackAreaContainment, fallbackArea, false, getSt());
        HashMap<String, Object> result = new HashMap<>();
        result.put("pos", r);
        return result;
    }




    // modes bits: 1 = nclick, 2 = fallbackImageQuery, 4 = fallbackAreaContainment, 8 = isActionReadyCheck
    final ImageRegion waitForElementInt(String zone, String element, int index,
                                               int timeout, Rectangle rectPos, RecognitionMethod how, int modes,
                                               ImageRegion prev, String imageName, Rectangle fallbackArea) {
        return waitForElementInt(zone, element, index, timeout, rectPos, how,
                (modes & 1) != 0, prev, imageName, (modes & 2) != 0,
                (modes & 4) != 0, fallbackArea, (modes & 8) != 0, getSt());
    }

    /**
     * Polls until the element is found or the timeout (in milliseconds) passes, and returns the
     * region or null. A StopException or XPathListenerException is rethrown; any other exception
     * is recorded in st as an error message and null is returned, unless the device is offline,
     * which becomes an InternalException.
     */
    private ImageRegion waitForElementInt(String zone, String element, int index,
                                                 int timeout, Rectangle rectPos, RecognitionMethod how, boolean nclick,
                                                 ImageRegion prev, String imageName, boolean fallbackImageQuery,
                                                 boolean fallbackAreaContainment, Rectangle fallbackArea, boolean isActionReadyCheck,
                                                 CommandResult2 st) {
        loginfo("waitForElementInt: z=" + zone + ", e=" + element + ", i=" + index
                + ", t=" + timeout + ", " + how);
        controllerUI.report("Test_Executor", "Waiting for element: " + element, LogLevel.Debug);
        DeviceDriver myUI = getUiHandler();
        if (myUI.isEmulator()) {
            // On an emulator the timeout is doubled, so a 10000 ms click timeout waits up to 20000
            // ms.
            timeout *= 2;
        }
        DeviceType deviceType = myUI.getDeviceType();
        // getFrame decides whether a fresh screen frame is fetched. It stays false for hybrid or
        // native ELEMENT/COMPLEX objects, and for COMPOSE and OCR, because those methods are not
        // listed in this switch.
        boolean getFrame = false;

        boolean needToFindHybridElement = false;
        switch (how) {
            case ELEMENT:
                List<ComplexObject> taplist = zoneController.findElements(zone, element);
                if (taplist.size() > 0) {
                    getFrame = !taplist.get(0).isHybrid() && !taplist.get(0).isNative();
                    if (taplist.get(0).isHybrid() && !taplist.get(0).hasHybridElement()) {
                        // A hybrid object without a stored hybrid element gets one attached later
                        // from the WP8 dump, and only after an image match has been found.
                        needToFindHybridElement = true;
                    }
                }
                break;
            case COMPLEX:
                ComplexObject complex = zoneController.getComplexObject(zone, element);
                if (complex != null) {
                    getFrame = !(complex.isHybrid() || complex.isNative());
                }
                break;
            case  NATIVE:
            case WEB:
                getFrame = true;
                break;
        }

        st.setScreen(getScreen(getFrame));
        String resolvedElement = myUI.createCapture(languageProperties).resolve(zone, element,
                myUI.isBusy());
        ImageRegion result = null;

        long startTime = System.currentTimeMillis();
        try {
            long lastCalc = -1;
            // The loop always runs at least once, so a timeout of 0 still performs one search.
            while (true) {
                checkStop();
                long startCalc = System.currentTimeMillis();
                switch (how) {
                    case ELEMENT:
                        result = zoneController.findElement(resolvedElement, zone, index, rectPos, getScreen(getFrame).getImage());
                        if (deviceType == DeviceType.WP8 && needToFindHybridElement && result != null) {
                            WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                            DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                            HybridWebElement elm = new CoordinateElementLocator(wpUI,
                                    result.getClickPoint(), false).toHybridElement(wpUI.buildElementTree(root));
                            if (elm != null) {
                                result.setHybridElement(elm);
                            }
                        }
                        break;
                    case COMPLEX:
                        // Query
                        log.debug("(" + (System.currentTimeMillis() - startTime) + ") start identify");
                        ImageIdentifier id = new ImageIdentifier();
                        Frame2 screen = getScreen(getFrame);
                        ImageSearchState imageSearchState = id.identify(zoneController, myUI, zone,
                                resolvedElement, (screen == null ? null : screen.getImage()),
                                rectPos, index, false, timeout, true, getWindow().equals(rectPos) ? true : false,
                                language, fallbackAreaContainment, fallbackArea, project, defaultWebView, this);
                        // A WP8 fallback region is picked here, but it is replaced below by
                        // imageSearchState.getRegion(), which becomes the final result of this
                        // case.
                        if (myUI.getDeviceType() == DeviceType.WP8 && imageSearchState.fallbackFound) {
                            result = imageSearchState.fallbackRegion;
                        } else {
                            if (deviceType == DeviceType.WP8 && result != null) {
                                WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                                DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                                HybridWebElement elm = new CoordinateElementLocator(wpUI,
                                        result.getClickPoint(), false).toHybridElement(wpUI.buildElementTree(root));
                                if (elm != null) {
                                    result.setHybridElement(elm);
                                }
                            }
                        }
                        log.debug("(" + (System.currentTimeMillis() - startTime) + ") end identify");

                        // A miss is thrown and caught right away, only to log a warning; result
                        // stays null and the polling continues.
                        try {
                            imageSearchState.screen = screen;
                            imageSearchState.xOffset = rectPos.x;
                            imageSearchState.yOffset = rectPos.y;
                            result = imageSearchState.getRegion();

                            if (result == null) {
                                throw new InternalException(null, "Element " + resolvedElement + " was not found", InternalException.ELEMENT_IDENTIFICATION);
                            }

                        } catch (Throwable e) {
                            logwarn("waitForElementInt", e);
                        }


                        break;
                    case NATIVE:
                        // A rectangle equal to the whole window is turned into null, meaning no
                        // area restriction is passed on.
                        if (getWindow().equals(rectPos)) {
                            rectPos = null;
                        }

                        long startNative = System.currentTimeMillis();
                        String xpath = resolvedElement;
                        // The prefix is matched without regard to case, so "XPath=//a" also takes
                        // this path. The prefix is stripped before the query is used.
                        if (xpath != null && xpath.toLowerCase().startsWith("xpath=")) {
                            xpath = xpath.substring("xpath=".length());
                            result = getIdleObjPosition(xpath, zone, index, rectPos, fallbackAreaContainment, fallbackArea, isActionReadyCheck);
                        } else if (xpath != null && xpath.toLowerCase().startsWith("nixpath=")) {
                            xpath = xpath.substring("nixpath=".length());
                            DumpNode dump = checkMobileListeners(rectPos, zone);
                            // Mobile listeners may supply the dump; a fresh dump that includes
                            // Safari webviews is taken only when they return none or an invalid
                            // one.
                            if (dump == null || !dump.isValid()) {
                                DumpOptions dumpOptions = DumpOptions.builder().refresh(true).option("safari.webview.include", "true").build();
                                dump = getDumpSearch(isActionReadyCheck, null, dumpOptions);
                            }
                            result = com.torlelin.image.locator.ElementFinder.getInstance().findNth(index, rectPos, fallbackAreaContainment, fallbackArea, xpath, dump);

                        } else {
                            long inTimeOut = 1000;
                            // A zero timeout also makes the inner native search return at once,
                            // instead of waiting up to 1000 ms.
                            if (timeout == 0) {
                                inTimeOut = 0;
                            }
                            try {
                                myUI.findElementInArea(null, xpath, index, inTimeOut, rectPos, fallbackAreaContainment, fallbackArea);
                                result = myUI.getState(true);
                            } catch (ElementNotFoundException e) {
                                st.setErrorMessage("Native Element " + xpath + " was not found");
                            }
                        }

                        // The dimension check runs even when result is null, and before the "not
                        // found" log line.
                        assertElementDimension(result);
                        log.debug("Native analyze time: " + (System.currentTimeMillis() - startNative));
                        if (result == null) {
                            loginfo("Native Element " + xpath + " was not found");
                        }
                        break;
                    case WEB:
                        if (getWindow().equals(rectPos)) {
                            rectPos = null;
                        }
                        try {
                            String dom = "text";
                            resolvedElement = modifyElementNameIfNeeded(resolvedElement);
                            String query = resolvedElement;
                            boolean usingDeviceDumpForXPath = true;

                            // The text before the first '=' selects the DOM type and the rest is
                            // the query, so "css=a=b" gives dom "css" and query "a=b". With no
                            // '=', dom stays "text" and the whole string is the query.
                            int pos = resolvedElement.indexOf('=');
                            if (pos >= 0) {
                                dom = resolvedElement.substring(0, pos);
                                query = resolvedElement.substring(pos + 1);
                            }

                            if (dom != null && dom.toLowerCase().startsWith("xpath")) {
                                usingDeviceDumpForXPath = false;

                                // On-device XPath is used only when the query refers to none of
                                // the listed attributes. Any attribute such as @text or @x sends
                                // the query back to the idle-object search.
                                if (onDeviceXPath) {
                                    log.info("On device XPath was set to true");
                                    if (query != null && (query.contains("@onScreen") || query.contains("@top")
                                            || query.contains("@css") || query.contains("@width")
                                            || query.contains("@height") || query.contains("@x")
                                            || query.contains("@y") || query.contains("@hidden")
                                            || query.contains("@text") || query.contains("@nodeName"))) {
                                        log.info("Will not use on device XPath due to xpath competabilities");
                                        usingDeviceDumpForXPath = false;
                                    } else {
                                        usingDeviceDumpForXPath = true;
                                    }
                                }
                            }

                            if (usingDeviceDumpForXPath == false) {
                                try {
                                    log.warn("getUIHandler is" + myUI.getDeviceType() + " Class: "
                                            + myUI.getClass().toString());
                                } catch (Exception e) {
                                }
                                result = getIdleObjPosition(query, zone, index, rectPos, fallbackAreaContainment, fallbackArea, isActionReadyCheck);

                            } else {
                                // The cast assumes that listener results in the WEB path are
                                // HybridWebElements; a ClassCastException would be caught below
                                // and logged.
                                HybridWebElement result1 = (HybridWebElement) checkMobileListeners(rectPos, zone);
                                if (result1 == null) {
                                    result1 = (HybridWebElement) myUI
                                            .findImageElement(defaultWebView, 0, dom, query, index, fallbackImageQuery,
                                                    rectPos, fallbackAreaContainment, webAutoScroll);
                                }
                                if (result1 != null) {
                                    org.openqa.selenium.Point loc = result1.getLocation();
                                    org.openqa.selenium.Dimension dim = result1.getSize();
                                    org.openqa.selenium.Point webLoc = result1.getWebViewElement().getLocation();
                                    org.openqa.selenium.Dimension webDim = result1.getWebViewElement().getSize();
                                    result = ImageRegion.newBuilder()
                                            .location(loc.x, loc.y)
                                            .width(dim.width)
                                            .height(dim.height)
                                            .center(
                                                    loc.x + dim.width/2,
                                                    getScreenLimitation(webLoc.x, webDim.getWidth(), myUI.getLatitude()),
                                                    loc.y + dim.height/2,
                                                    getScreenLimitation(webLoc.y, webDim.getHeight(), myUI.getLongitude())
                                            )
                                            .hybridElement(result1)
                                            .build();

                                } else if (result == null) {
                                    throw new InternalException(null, "Element " + resolvedElement + " was not found", InternalException.ELEMENT_IDENTIFICATION);

                                }
                            }
                        } catch (NoWebInspectorDetected | XPathListenerException e) {
                            throw e;
                        } catch (Throwable e) {
                            logwarn("waitForElementInt ", e);
                        }
                        break;
                    case COMPOSE:
                        screen = getScreen(getFrame);
                        result = zoneController.findComposedElement(zone, resolvedElement, index, nclick, rectPos, prev, screen.getImage());
                        break;
                    case OCR:
                        OcrMatch[] match = OcrHelper.getInstance().findText(
                                modifyElementNameIfNeeded(resolvedElement), getScreenInFullQuality(getFrame).getImage(), rectPos,
                                ocrIgnoreKeySensitive, ocrZoom, ocrProcessAll, imageName != null, ocrTrainingPath,
                                imageName, sensitivity, language, fallbackAreaContainment, fallbackArea, ignoreOcrRecommendation);
                        // The index counts into the OCR matches; an index beyond the match count
                        // leaves result null. Offsets are zero when area containment is on, so
                        // match coordinates are then used unshifted.
                        if (index < match.length) {
                            result = match[index]
                                    .buildMatch(getScreenInFullQuality(getFrame),
                                            fallbackAreaContainment ? 0 : rectPos.x,
                                            fallbackAreaContainment ? 0 : rectPos.y);
                            if (deviceType == DeviceType.WP8 && result != null) {
                                WPDeviceImpl wpUI = (WPDeviceImpl) myUI;
                                DumpNode root = getDumpSearch(isActionReadyCheck, wpUI, false);
                                HybridWebElement elm = new CoordinateElementLocator(wpUI, result.getClickPoint(),
                                        false).toHybridElement(wpUI.buildElementTree(root));
                                if (elm != null) {
                                    result.setHybridElement(elm);
                                }

                            }
                        }
                        break;
                    default:
                        throw new InternalException(null, "Unknown identification method " + how, InternalException.USER_INPUT_ERROR);
                }

                if (result != null) {
                    log.debug("Element identified: " + result.toString());
                    controllerUI.report("Test_Executor", "Element found, (" + result.getCenter().x + ","
                            + result.getCenter().y + "). " + "Total search time is "
                            + (int) ((System.currentTimeMillis() - startTime) / 1000L) + " sec.", LogLevel.Debug);
                    if (result.getLocation() != null) {
                        myUI.markFoundArea(new Rectangle(result.getLocation().x, result.getLocation().y,
                                result.getWidth(), result.getHeight()));
                    }
                    break;
                }
                // The timeout check comes after the search, so an element found on the last pass
                // is still returned.
                if (System.currentTimeMillis() - startTime > timeout) {
                    break;
                }
                // Waits as long as the last search took, bounded to the range 100–1000 ms. A 40 ms
                // search sleeps 100 ms, a 350 ms search sleeps 350 ms, and a 2500 ms search sleeps
                // 1000 ms.
                long sleepTime = 0;
                long now = System.currentTimeMillis() - startCalc;
                if (now < 100) {
                    sleepTime = 100;
                } else if (now > 1000) {
                    sleepTime = 1000;
                } else {
                    sleepTime = now;
                }
                ThreadWaits.sleep(sleepTime);
            }
        } catch (StopException e) {
            throw e;
        } catch (XPathListenerException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is first checked against device connectivity; a disconnected
            // device is reported as offline instead of as a lookup error.
            if (!verifyDeviceConnected(getAppTitle())) {
                throw new InternalException(e, "The device is offline", InternalException.DEVICE_INTERACTION);
            }
            log.error("Failed to wait for element", e);
            if (e.getCause() != null && e.getCause() instanceof XPathExpressionException) {
                st.setErrorMessage("Invalid XPath expression");
            } else if (e instanceof NoWebInspectorDetected){
                st.setErrorMessage(e.getMessage());
                st.setException(e);
            } else if (e.getMessage() != null) {
                st.setErrorMessage(e.getClass().getSimpleName()+": " + e.getMessage());
            } else {
                st.setErrorMessage("Unexpected error in waiting for element: " + e.getClass().getSimpleName());
                st.setException(e);
            }
        }
        log.debug("(" + (System.currentTimeMillis() - startTime) + ") end wait");
        return result;
    }

    private static String convertTypeToZoneName(String name) {

        if ("native".equalsIgnoreCase(name)) {
            return "NATIVE";
        } else if ("web".equalsIgnoreCase(name)) {
            return "WEB";
        }
        return name;
    }

}
