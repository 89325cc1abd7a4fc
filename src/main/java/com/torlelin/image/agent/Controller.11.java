package com.torlelin.image.agent;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.OperationResult;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.appiphone.IPhoneAgentInfo;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.utils.ThreadWaits;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Optional;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {

    private static final Logger log = Logger.getLogger(Controller.class.getName());

    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;

    private Dimension deviceScreenDimension = null;

    private ZoneController zoneController;

    private int currentWindowId = -1;

    private Integer clickTimeout = 10000;

    private String textColor = null;

    /**
     * Finite swipe inside the bounds of the identified element.
     */
    public Map<String, ?> elementSwipe(String zoneElement, String element, int searchTimeout, String direction, int swipeLength, int duration) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Element swipe " + zoneElement + ":" + element + "["+ searchTimeout + "] " + "direction " + direction);
            final RecognitionMethod recognitionMethod = checkZoneAndElement(zoneElement, element);
            // first need to wait on active window
            if (winActiveWait(getSt())) {
                zoneElement = checkEmptyZoneName(zoneElement);
                // The element search uses clickTimeout as its wait, alongside the caller's
                // searchTimeout argument.
                getSt().setFoundElement(waitForElementInt(zoneElement, element, searchTimeout, this.clickTimeout,
                        getWindow(), recognitionMethod, 0, null, textColor, null));
                getSt().setStatus(true);
                if (getSt().getFoundElement() == null) {
                    getSt().setZone(zoneController.findZone(zoneElement, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                } else {
                    swipeOperation(new Rectangle(getSt().getFoundElement().getLocation().x, getSt().getFoundElement().getLocation().y,
                            getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight()), direction, swipeLength, duration);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe element '" + element + "'", 5);
        }
        // Flags 1 and 4 are always set. CHANGE_SCREEN_OPERATION adds bit 1 only when report images
        // are enabled.
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    public Map<String, ?> elementListVisible(final String internalJSonFormat, String elementZone, int index) {
        return elementListSelect(internalJSonFormat, elementZone, index, false);
    }

    public Map<String, ?> elementListPick(String listNameZone, String listName, String elementNameZone, String elementName, int index, boolean click) {
        try {
            elementName = modifyElementNameIfNeeded(elementName);
            setCommandLogLine(getSt(), "Select element in a list " + elementName + (elementNameZone != null ? " in zone " + elementNameZone : "") + " [" + index + "] click: " + click);
            RecognitionMethod listRecognition = null;
            RecognitionMethod elemRecognition = null;
            // When both the list zone and the list name are empty, the list is treated as native.
            // elementListSelect then either applies its default xpath or skips the list lookup.
            if ((listNameZone == null || listNameZone.length() == 0) && (listName == null || listName.length() == 0)) {
                listRecognition = RecognitionMethod.NATIVE;
            } else {
                listRecognition = checkZoneAndElement(listNameZone, listName);
            }
            elemRecognition = checkZoneAndElement(elementNameZone, elementName);

            if (winActiveWait(getSt())) {
                String listWindow = checkEmptyZoneName(listNameZone);
                String elemWindow = checkEmptyZoneName(elementNameZone);
                DeviceType deviceType = getUiHandler().getDeviceType();
                // A complex list object must resolve to a native key=value locator, because
                // elementListSelect only handles native/web locators.
                if (listRecognition == RecognitionMethod.COMPLEX) {//complex object needed only native\web locator
                    ComplexObject object = null;
                    if (listName != null && !listName.isEmpty()) {
                        object = zoneController.getComplexObject(listWindow, listName);
                        // hasNativeValues is called before the null check below, so a null object
                        // throws here rather than being skipped.
                        if (!object.hasNativeValues(deviceType)) {
                            throw new InternalException(null, "No native values for element: " + listName, InternalException.USER_INPUT_ERROR);
                        }
                        if (object != null) {
                            listName = object.getNativeKey(deviceType) + "=" + object.getNativeValue(deviceType);
                        }
                    }
                }
                ComplexObject complexObject = null;
                if (elemRecognition == RecognitionMethod.COMPLEX) {
                    complexObject = zoneController.getComplexObject(elemWindow, elementName);
                    if (!complexObject.hasNativeValues(deviceType)) {
                        throw new InternalException(null, "No native values for element: " + elementName, InternalException.USER_INPUT_ERROR);
                    }
                    elementName = complexObject.getNativeKey(deviceType) + "=" + complexObject.getNativeValue(deviceType);
                }
                // Only native or complex recognition is accepted for both the list and the
                // element. Complex names have already been rewritten to native locators above.
                if ((listRecognition == RecognitionMethod.NATIVE || (listRecognition == RecognitionMethod.COMPLEX)) &&
                        (elemRecognition == RecognitionMethod.NATIVE || elemRecognition == RecognitionMethod.COMPLEX)) { //This command support only native\web recognition
                    return elementListSelect(listName, elementName, index, click);
                } else {
                    throw new InternalException(null, "The ElementListPick command is supported only for native\\Web recognition methods.", InternalException.USER_INPUT_ERROR);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + elementName + "' in list " + listName, 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    @Override
    public Map<String, ?> elementListSelect(String itemListLocator, String itemLocator, int timeout, boolean click) {
        try {
            itemLocator = modifyElementNameIfNeeded(itemLocator);
            setCommandLogLine(getSt(), "Select element in a list " + itemLocator + "[" + timeout + "] " + "click: " + click);
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            DeviceDriver uiHandler = getUiHandler();
            // Only Android devices that support a native dump, and do not have feature flag 1
            // enabled, get the default container xpath. It matches ListView, ScrollView and
            // RecyclerView. Other devices keep the empty list locator.
            if (uiHandler.getDeviceType() == DeviceType.ANDROID && (itemListLocator == null || itemListLocator.isEmpty()) && uiHandler.isNativeDumpSupported() && !uiHandler.isFeatureEnabled(1L)) {
                // no list locator given: use the default list xpath
                itemListLocator = "xpath=//*[@class='android.widget.ListView' or @class='android.widget.ScrollView' or @class='android.support.v7.widget.RecyclerView']";
            }
            if(itemListLocator != null && !itemListLocator.isEmpty()) {
                getSt().setFoundElement(waitForElementInt("NATIVE", itemListLocator, 0, this.clickTimeout,
                        getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                if (getSt().getFoundElement() == null) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("List '" + itemListLocator + "'" + " could not be identified");
                    throw new InternalException(null, "List could not be identified: " + itemListLocator, InternalException.ELEMENT_IDENTIFICATION);
                }
                //List search
                if(getSt().isListSearch()) {
                    // The list-search path works on raw text, so a "text=" prefix is stripped
                    // before the locator is turned into an xpath. The check ignores case, and the
                    // fixed length of 5 fits every casing.
                    if (itemLocator.toLowerCase().startsWith("text=")) {
                        itemLocator = itemLocator.substring(5);
                    }
                    Object response = null;
                    if (DeviceUtils.isIos(uiHandler)) {
                        Rectangle listRect = getSt().getSearchElement().getBounds();
                        // The swipe band is the middle 70% of the list: it starts 15% below the
                        // list top and stops 15% above the bottom. For a list at y=100 with height
                        // 1000 the band is y=250, height 700, so swipes keep clear of the list
                        // edges.
                        Rectangle intersection = new Rectangle(listRect.x, (int) (listRect.y + (listRect.height * 0.15)), listRect.width, (int) (listRect.height * 0.7));
                        DumpNode rootDump = getSt().getFoundElement().getDumpNode();
                        String listLocatorXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                        String itemLocatorXpath = valueToXPath(itemLocator, null).substring("xpath=".length());
                        String xpath = listLocatorXpath + itemLocatorXpath;
                        DumpNode[] rootDumpElements = ElementFinder.getInstance().findNodes(xpath, rootDump, false, true);
                        // Reject an index past the last match, so rootDumpElements[index] below is
                        // always in range. A negative index is not caught here and fails on the
                        // array access instead.
                        if (rootDumpElements.length <= index) {
                            throw new InternalException(null, "Unable to identify element: " + xpath, InternalException.ELEMENT_IDENTIFICATION);
                        }
                        DumpNode node = rootDumpElements[index];
                        // The item counts as visible when its center is below the band's center
                        // and above the band's center plus its height. With the band at y=250,
                        // height 700 (center 600), only centers between 600 and 1300 skip the
                        // scroll.
                        if (node.getBounds().getCenterY() > intersection.getCenterY() && node.getBounds().getCenterY() < intersection.getCenterY() + intersection.height) {
                            log.info("No need to swipe");
                        } else {
                            DumpOptions dumpOptions = DumpOptions.builder()
                                    .includeAttributes(true)
                                    .includeOffScreen(true)
                                    .includeWebViews(false)
                                    .build();
                            // A node at exactly (0,0) is taken to be an item the dump saw but did
                            // not place on screen. Its position cannot be used, so the list is
                            // first rewound to its top and then scanned downward.
                            if (node.getBounds().x == 0 && node.getBounds().y == 0) {
                                //x, y only when onScreen = true, but if item in the list and we didnt dump it its onScreen=false but the x position can be 0
                                //In this case we scroll to the top of the list to see at list on element of the list and if the list is Horizintal or Vertical
                                String listXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                                DumpNode[] listItems = ElementFinder.getInstance().findNodes(listXpath + "/*", rootDump, false, false);
                                DumpNode listFirstItem = listItems[0];
                                boolean isHorizontalList = false;
                                // A first child with a nonzero x is read as a horizontal list. The
                                // probe below then filters on x instead of y.
                                if (listFirstItem.getBounds().x != 0) {
                                    isHorizontalList = true;
                                }
                                boolean swipeListToTop = false;
                                // Swipe up in bursts of four, for at most 10 rounds, until the
                                // first on-screen child with a positive coordinate is the same
                                // node as the list's first child. If the top is never reached, the
                                // loop still continues to the downward scan.
                                for (int i = 0; i < 10; i++) {
                                    DumpNode newlistFirstItem = ElementFinder.getInstance()
                                            .findNodes(listXpath +
                                                            "/*[@onScreen='true' and @" +
                                                            (isHorizontalList ? "x" : "y") +
                                                            " > 0]",
                                                    rootDump, false, false
                                            )[0];
                                    swipeListToTop = listFirstItem.isSameNode(newlistFirstItem, true);
                                    if (swipeListToTop) {
                                        break;
                                    } else {
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        swipeOperation(intersection, "Up", 0, 0);
                                        // Let the scroll settle before the next dump, so the
                                        // comparison sees the final positions. checkStop lets a
                                        // stop request end the loop between rounds.
                                        Thread.sleep(1000);
                                        rootDump = uiHandler.dump(dumpOptions);
                                        checkStop();
                                    }
                                }
                                String visibleItemXpath = valueToXPath(itemListLocator, null).substring("xpath=".length());
                                // The "@y > 0" condition keeps only items that have real on-screen
                                // coordinates. This tells a truly visible match apart from one at
                                // the placeholder origin.
                                visibleItemXpath += valueToXPath(itemLocator, "and @y > 0").substring("xpath=".length());
                                // Scan down at most 10 times and stop at the first dump that shows
                                // the item. If the item sits outside the band, do one more swipe
                                // so it is not left against the list edge.
                                for (int trys = 0; trys < 10; trys++) {
                                    swipeOperation(intersection, "Down", 0, 1000);
                                    DumpNode currentDump = uiHandler.dump(dumpOptions);
                                    checkStop();
                                    rootDumpElements = ElementFinder.getInstance().findNodes(visibleItemXpath, currentDump, false, true);
                                    if (rootDumpElements.length != 0) {
                                        java.awt.Rectangle bounds = rootDumpElements[0].getBounds();
                                        if (!bounds.intersects(intersection)) {
                                            swipeOperation(intersection, "Down", 0, 1000);
                                        }
                                        break;
                                    }
                                }

                            } else {
                                // A positive distance means the item is below the band center, so
                                // the content is swiped "Down". A negative distance swipes "Up".
                                int distanceToScroll = (int) (node.getBounds().getCenterY() - intersection.getCenterY());
                                boolean isUp = false;
                                if (distanceToScroll < 0) {
                                    isUp = true;
                                }
                                distanceToScroll = Math.abs(distanceToScroll);
                                // Swipe whole band heights first, then cover the remainder with
                                // one shorter swipe. With distance 1600 and height 700 that is 2
                                // full swipes plus a swipe of length 700-200=500.
                                int swipeCount = distanceToScroll / intersection.height;
                                for (int i = 0; i < swipeCount; i++) {
                                    swipeOperation(intersection, isUp ? "Up" : "Down", 0, 1000);
                                }
                                // Because swipeCount is floor(distance/height), yOffsetLeft always
                                // stays in 0..height-1.
                                int yOffsetLeft = distanceToScroll - (swipeCount * intersection.height); //round mus be 0..height
                                if (yOffsetLeft > 0) {
                                    // The length passed is height minus the remainder, not the
                                    // remainder itself. The value is handed to
                                    // getLineAcrossScreenByDirection as it stands.
                                    swipeOperation(intersection, isUp ? "Up" : "Down", intersection.height - yOffsetLeft, 1000);
                                }
                            }
                        }
                        if (click) {
                            // Search the combined list+item xpath with the same index as the dump
                            // lookup, so the click lands on the item that was scrolled into view.
                            getSt().setFoundElement(waitForElementInt("NATIVE", xpath,
                                    index, this.clickTimeout,
                                    getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                    } else {
                        //use the native solution
                        OperationResult result = uiHandler.performOperation(getSt().getSearchElement(),
                                ImageOperationType.SWIPE_TEXT,
                                itemLocator);
                        getSt().setStatus(!result.isError());
                        if (click) {
                            itemLocator = valueToXPath(itemLocator, null).substring("xpath=".length());
                            getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator, 0, this.clickTimeout, getWindow(),
                                    RecognitionMethod.NATIVE, 0, null, textColor, null));
                            if (getSt().getFoundElement() == null) {
                                getSt().setStatus(false);
                                buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                            } else {
                                internalClick(false, false, 0, 0, false, 1, defaultClickDownTime);
                                getSt().setStatus(true);
                            }
                        }
                        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                    }
                }
            }
            if (uiHandler.getDeviceType() == DeviceType.BB) {
                if (getSt().getFoundElement() != null) {
                    ((BBUIElement) getSt().getFoundElement().getElement()).select(itemLocator);
                    getSt().setStatus(true);
                } else {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("ChoiceField wasn't identified");
                }
            } else {
                // Try findInList up to 3 times with a 1 s pause between attempts. When not
                // clicking, also record the element's position; a lookup failure there is only
                // logged.
                for (int i = 0; i < 3; i++) {
                    getSt().setFound(uiHandler.findInList(itemListLocator,
                            itemLocator, timeout));
                    if (getSt().isFound()) {
                        if (!click) {
                            try {
                                getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator,
                                        timeout, 0,
                                        getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                            } catch (Exception e) {
                                log.debug("pos is null maybe because elementLocator is: " + itemLocator);
                            }
                        }
                        break;
                    }
                    ThreadWaits.sleep(1000);
                }
                if (!getSt().isFound() && uiHandler instanceof ExtendedDeviceController) {
                    ExtendedDeviceController agent = (ExtendedDeviceController) uiHandler;
                    String barId = null;
                    if (agent.isInstalled3()) {
                        IPhoneAgentInfo uiAutomation = (IPhoneAgentInfo) agent.getAgentInfo();
                        barId = uiAutomation.getUiAutomation().getCurrentBundleId();
                    }
                    // Text fallback for the springboard when the list search failed. It needs port
                    // number >= 8 and an available dump.
                    if (barId != null && barId.equals("com.apple.springboard") && agent.getPortNumber() >= 8 && agent.getDump() != null) {
                        String elemToSearch = "";
                        if(itemLocator != null && itemLocator.startsWith("xpath=//*[@text='")) {
                            elemToSearch = itemLocator.substring(17, itemLocator.indexOf("']"));
                        }
                        if (!elemToSearch.isEmpty()) {
                            getSt().setFound(agent.findElementByText(elemToSearch, click));
                        }
                    }
                }

                if (!getSt().isFound()) {
                    getSt().setStatus(false);
                    getSt().setErrorMessage("can't find element: " + itemLocator + " in the list");
                } else {
                    ThreadWaits.sleep(1000);
                    if (click) {
                        // On WP8, try the device's own list click first and return as soon as it
                        // succeeds. If it fails, fall through to the generic find-and-click below.
                        if (uiHandler.getDeviceType() == DeviceType.WP8) {
                            getSt().setStatus(((WPDeviceImpl) uiHandler).clickListElement(itemListLocator, itemLocator, timeout));
                            if (getSt().isStatus()) {
                                return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                            }
                        }
                        boolean useNClick = false;
                        // An "nclick:" prefix, matched without regard to case, forces the native
                        // element click in internalClick. The prefix is removed before the element
                        // is searched.
                        if (itemLocator != null && itemLocator.toLowerCase().startsWith("nclick:")) {
                            useNClick = true;
                            itemLocator = itemLocator.substring("nclick:".length());
                        }
                        getSt().setFoundElement(waitForElementInt("NATIVE", itemLocator,
                                timeout, this.clickTimeout,
                                getWindow(), RecognitionMethod.NATIVE, 0, null, textColor, null));
                        if (getSt().getFoundElement() == null) {
                            getSt().setStatus(false);
                            buildElementNotIdentifiedErrorMessage(itemLocator, "NATIVE");
                        } else {
                            internalClick(useNClick, false, 0, 0, false, 1, defaultClickDownTime);
                            getSt().setStatus(true);
                        }
                    } else {
                        getSt().setStatus(true);
                    }
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to list select '" + itemLocator + "' in list " + itemListLocator, 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    private int defaultClickDownTime = 100;

    private void internalClick(boolean isNClick, boolean isMarkClicked, int xOffset, int yOffset,
                               boolean longClick, int keepDurationOfShowtap, int downTime) {
        DeviceDriver uiHandler = getUiHandler();

        //Decide whether we want to click on the element. If yes use native Click
        //Else continue with standard image center click.
        if ((uiHandler.isNativeClick() || isNClick) && !isMarkClicked && getSt().getFoundElement().getElement() != null) {
            getSt().getFoundElement().getElement().click();
        } else {
            // Clamp the center into 0..size-1 on each axis before the coordinate click. The upper
            // bound is applied only when the screen size is known. The clamp changes the found
            // element's center point itself, and the offsets are added after clamping, so the
            // final point can still fall off screen.
            if (getSt().getFoundElement().getCenter().x < 0) {
                log.debug("Change x=" + 0);
                getSt().getFoundElement().getCenter().x = 0;
            }
            if (deviceScreenDimension != null && getSt().getFoundElement().getCenter().x >= deviceScreenDimension.width) {
                getSt().getFoundElement().getCenter().x = deviceScreenDimension.width - 1;
                log.debug("Change x=" + getSt().getFoundElement().getCenter().x);
            }
            if (getSt().getFoundElement().getCenter().y < 0) {
                log.debug("Change y=" + 0);
                getSt().getFoundElement().getCenter().y = 0;
            }

            if (deviceScreenDimension != null && getSt().getFoundElement().getCenter().y >= deviceScreenDimension.height) {
                getSt().getFoundElement().getCenter().y = deviceScreenDimension.height - 1;
                log.debug("Change y=" + getSt().getFoundElement().getCenter().y);
            }
            getSt().setClickPoint(getSt().getFoundElement().getCenter().x + xOffset,
                    getSt().getFoundElement().getCenter().y + yOffset, uiHandler);

            uiHandler.click(getAppTitle(), currentWindowId,
                    getSt().getFoundElement().getCenter().x + xOffset,
                    getSt().getFoundElement().getCenter().y + yOffset,
                    keepDurationOfShowtap, longClick, downTime);
        }
    }

    /**
     * @return true once the window is active, false if the click timeout passed first
     */
    private boolean winActiveWait(CommandResult2 st) {
        checkStop();
        long start = System.currentTimeMillis();
        while (true) {
            if (winActivate(st)) {
                break;
            }
            long now = System.currentTimeMillis();
            if (now - start > this.clickTimeout) {
                return false;
            }
        }
        return true;
    }

    final boolean isElementFoundInt(String zoneName, String element,
                                      int waitTimeOut, boolean isMarkClicked) {
        RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
        boolean allowSearch = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (allowSearch) {
            int flags = 0;
            if (isMarkClicked) {
                // Flag bit 1 marks the click and bit 2 asks for nclick. The "nclick:" prefix is
                // honoured only for WEB recognition; for other methods it stays part of the
                // element name.
                flags |= 1;
            }
            if (element != null && element.toLowerCase().startsWith("nclick:")) {
                if (recognitionMethod.equals(RecognitionMethod.WEB)) {
                    flags |= 2;
                    element = element.substring("nclick:".length());
                    log.debug("Will use nclick");
                }
            }
            zoneName = checkEmptyZoneName(zoneName);
            getSt().setFoundElement(waitForElementInt(zoneName, element,
                    waitTimeOut, 3000, getWindow(),
                    recognitionMethod, flags, null, textColor, null));
            getSt().setStatus(true);
            // Status is true whenever the search ran, found or not. isFound carries the answer.
            return getSt().getFoundElement() != null; // pos not null return true
       }
       return false;
    }

    public Map<String, ?> isElementFound(String zoneName, String element, int waitTimeOut) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Check if '" + element + "' is found in zone '" + zoneName + "' index " + waitTimeOut );
        try {
            getSt().setStatus(false);
            getSt().setFound(isElementFoundInt(zoneName, element, waitTimeOut, true));
            setStatusTextFound(getSt());
            if (getSt().isFound()) {
                getSt().setStatus(true);
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Error in finding element: " + element, 5);
        }
        // zoneName is dereferenced here, so a null zone throws NullPointerException outside the
        // try block.
        if (zoneName.equals("WEB") && getSt().isFound()) {
            return buildResponse(1 | SCROLL_TO_FIND_OPERATION | 4);
        } else {
            return buildResponse(5);
        }
    }

    /**
     * Both flags are 0 unless posting images in the report is enabled when the class loads. In
     * that case they are bit 1 (value 2) and bit 5 (value 32), which are ORed into the response
     * flags.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
    private static final int SCROLL_TO_FIND_OPERATION = (ProjectManager.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 5;

    public Map<String, ?> isElementBlank(String zoneName, String element, int index, int threshold) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Check if '" + element + "' in zone '" + zoneName + "' index " + index + " is blank");
        try {
            checkStop();
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            getSt().setFoundElement(waitForElementInt(zoneName, element, index, 2000, getWindow(),
                    recognitionMethod, 0, null, textColor, null));
            // Wait 2 s before taking the screen, so the cropped image reflects a settled display.
            ThreadWaits.sleep(2000);
            getSt().setScreen(getScreen(false));
            if (getSt().getFoundElement() == null) {
                getSt().setStatus(false);
                buildElementNotIdentifiedErrorMessage(element, zoneName);
            } else {
                getSt().setStatus(true);
                // Threshold is clamped to 1..100. For example, 150 becomes 100 and 0 becomes 1.
                if (threshold > 100) {
                    threshold = 100;
                }
                if (threshold < 1) {
                    threshold = 1;
                }
                // The scale ratio is held as a string and parsed to 50 each call.
                String scaleRatio = "50";
                getSt().setFound(ImageUtils.isBlank(
                        ImageUtils.crop(getScreen(false).getImage(),
                                new Rectangle(getSt().getFoundElement().getLocation().x, getSt().getFoundElement().getLocation().y, getSt().getFoundElement().getWidth(), getSt().getFoundElement().getHeight())
                        ), threshold, Integer.parseInt(scaleRatio)));
                getSt().setText("Is Blank: " + getSt().isFound());
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Error in finding element: " + element, 5);
        }
        return buildResponse(5);
    }

    public Map<String, ?> isElementFound(String zoneName, String element) {
        return isElementFound(zoneName, element, 0);
    }

    public Map<String, ?> drag(String zoneName, String element, int index, int differenceX, int differenceY) {
        return drag(zoneName, element, index, differenceX, differenceY, 2000);
    }

    @Override
    public Map<String, ?> drag(String zoneName, String element, int index, int differenceX, int differenceY, int duration) {
        element = modifyElementNameIfNeeded(element);
        setCommandLogLine(getSt(), "Drag '" + element +  "'" + (zoneName != null ? " in zone " + zoneName : "") + ", X offset: " + differenceX + ", Y offset: " + differenceY);
        try {
            RecognitionMethod recognitionMethod = checkZoneAndElement(zoneName, element);
            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                getSt().setStatus(true);
                getSt().setFoundElement(waitForElementInt(zoneName, element, index, this.clickTimeout,
                        getWindow(), recognitionMethod, 0, null, textColor, null));
                if (getSt().getFoundElement() == null) {
                    getSt().setZone(zoneController.findZone(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element, zoneName);
                } else {
                    getSt().setDragStart(new Point(getSt().getFoundElement().getCenter().x,
                            getSt().getFoundElement().getCenter().y));
                    // The drag ends at the found center shifted by the given offsets. A center of
                    // (200,300) with offsets (50,-100) drags to (250,200).
                    getSt().setDragEnd(new Point(
                            getSt().getFoundElement().getCenter().x + differenceX,
                            getSt().getFoundElement().getCenter().y + differenceY));
                    DeviceDriver uiHandler = getUiHandler();
                    uiHandler.showDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
                    uiHandler.drag(getDragStartDelay(), getSt().getFoundElement().getCenter().x, getSt().getFoundElement().getCenter().y,
                            getSt().getFoundElement().getCenter().x + differenceX,
                            getSt().getFoundElement().getCenter().y + differenceY, duration);
                }
            }
        } catch (Throwable ex) {
            return buildExceptionResponse(ex, "Failed to drag: '" + element + "'", 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    private void swipeOperation(Rectangle intersection, String direction, int swipeLength, long duration) {
        // The screen is captured even when the window never became active. The swipe itself is
        // skipped in that case and the status is left unchanged.
        boolean allowSearch = winActiveWait(getSt());
        getSt().setScreen(getScreen(true));
        if (!allowSearch) {
            return;
        }
        getSt().setStatus(true);
        DeviceDriver uiHandler = getUiHandler();
        // With no computed line across the given area, fall back to the driver's directional
        // swipe. Otherwise show and perform a drag along that line.
        Optional<FiniteLine> finiteLine = getLineAcrossScreenByDirection(direction, intersection, swipeLength);
        if (!finiteLine.isPresent()) {
            winActiveWait(getSt());
            uiHandler.swipe(direction, getAppTitle(), currentWindowId,
                    true, keySendDelay, keyToKeyDelay);
            return;
        }
        FiniteLine line = finiteLine.get();
        getSt().setDragStart(line.getStart());
        getSt().setDragEnd(line.getEnd());
        uiHandler.showDrag(getSt().getDragStart(), getSt().getDragEnd(), false, false);
        uiHandler.drag(getDragStartDelay(), line.getStart().x, line.getStart().y, line.getEnd().x, line.getEnd().y, duration);
    }

}
