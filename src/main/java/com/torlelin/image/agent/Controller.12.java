package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.RecognitionMethod;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.image.network.NetworkConditionsManager;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.ImageStudioUI;
import com.torlelin.ui.element.FiniteLine;
import com.torlelin.utils.ThreadWaits;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Optional;
import org.apache.log4j.Logger;

public class Controller implements ElementQuery, AgentCommands {

    /**
     * Either 2 or 0, fixed once when the class loads. When post-images-in-report is enabled, every
     * change-screen response carries this flag. If the setting changes later, this value does not
     * follow it.
     */
    private static final int CHANGE_SCREEN_OPERATION = (ImageStudioUI.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 1;
    /**
     * Either 32 or 0, fixed when the class loads and set from the same setting as
     * CHANGE_SCREEN_OPERATION. Swipe-to-find responses use it in place of the change-screen flag.
     */
    private static final int SCROLL_TO_FIND_OPERATION = ((ImageStudioUI.getInstance().isPostImagesInReportEnabled() ? 1 : 0) << 5);
    private static final Logger log = Logger.getLogger(Controller.class.getName());

    private int keySendDelay = -1;
    private int keyToKeyDelay = -1;
    private int defaultClickDownTime = 100;
    private ZoneController zoneController;
    private int appWidth = -1;
    private int appHeight = -1;
    private int currentWindowId = -1;
    /**
     * Milliseconds to wait for an element before giving up. Element-based flick, drag-drop and
     * swipe-to-find all use it.
     */
    private Integer clickTimeout = 10000;  //represents the timeout for element click
    private String textColor = null;
    String textColor2 = null;
    private boolean partiallyContained;

    /**
     * Builds a line across the given window for a swipe. The line starts `space` pixels in from
     * one edge and ends 10 pixels from the opposite edge. Returns empty for an unknown direction.
     * The window is clipped to the screen in place, so the caller's Rectangle is changed.
     */
    private Optional<FiniteLine> getLineAcrossScreenByDirection(String direction, Rectangle window, int space) {
        final com.torlelin.image.DeviceDriver uiHandler = getUiHandler();
        // On WPDeviceImpl the bottom inset is kept out of the usable height, so vertical swipes
        // never end on that strip. Other drivers use 0.
        final int az = uiHandler instanceof WPDeviceImpl ? ((WPDeviceImpl) uiHandler).getBottomInset()
                : 0;
        Rectangle screen = getWindow();

        // A negative origin is moved to 0 and the width shrinks by the part that was off screen.
        // For example, x=-20, width=300 becomes x=0, width=280.
        if (window.x < 0) {
            int ammount = window.x;
            window.x = 0;
            window.width -= ammount;
        }
        if (window.y < 0) {
            int ammount = window.y;
            window.y = 0;
            window.height -= ammount;
        }
        if (window.x + window.width > screen.width) {
            window.width = screen.width - window.x;
        }
        // The bottom edge is clipped to the screen height minus the inset. For example, screen
        // height 800 with inset 40 caps window.y+height at 760.
        if (window.y + window.height > screen.height - az) {
            window.height = screen.height - az - window.y;
        }

        int startX = 0, startY = 0, endX = 0, endY = 0;

        // Coordinates here are relative to the window and are shifted by window.x/y when the line
        // is built. "right" starts near the right edge and ends at x=10, so the content moves
        // toward the left side.
        if ("right".equalsIgnoreCase(direction)) {
            startX = window.width - 1 - space;
            startY = window.height / 2;
            endX = 10;
            endY = startY;
        } else if ("left".equalsIgnoreCase(direction)) {
            startX = space;
            startY = window.height / 2;
            endX = window.width - 10;
            endY = startY;
        } else if ("up".equalsIgnoreCase(direction)) {
            startX = window.width / 2;
            startY = space;
            endX = startX;
            // The end point is kept 10 pixels above the inset strip. For "down", the end is 10
            // pixels below the top plus the inset.
            endY = window.height - 10 - az;
        } else if ("down".equalsIgnoreCase(direction)) {
            startX = window.width / 2;
            startY = window.height - 1 - space;
            endX = startX;
            endY = 10 + az;
        } else {
            return Optional.empty();
        }

        return Optional.of(
                FiniteLine.builder()
                        .setStartX(window.x + startX)
                        .setStartY(window.y + startY)
                        .setEndX(window.x + endX)
                        .setEndY(window.y + endY)
                        .build()
        );
    }
    public Map<String, ?> swipe(String direction, int space) {
        return swipe(direction, space, 1000);
    }

    @Override
    public Map<String, ?> swipe(String direction, int space, int duration) {
        checkStop();
        setCommandLogLine(getSt(), "Swipe '" + direction + "'");
        try {
            swipeOperation(getWindow(), direction, space, duration);
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to swipe '" + direction + "'");
        }
        // The response flags are 1, 4 and, when images are posted, 2 (CHANGE_SCREEN_OPERATION).
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * The direction names the way the content should move. The finger gesture goes the opposite
     * way, so each branch swaps the direction before calling flickOperation. For example, "right"
     * starts at the right edge and flicks left.
     */
    @Override
    public Map<String, ?> flick(String direction, int space) {
        checkStop();
        setCommandLogLine(getSt(), "Flick '" + direction + "'");
        try {
            Rectangle window = getWindow();
            // The screen snapshot is taken whether or not the window became active. The gesture
            // itself runs only when winActiveWait returns true.
            boolean b = winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            if (b) {
                Rectangle screen = getWindow();

                if (window.x < 0) {
                    int ammount = window.x;
                    window.x = 0;
                    window.width -= ammount;
                }
                if (window.y < 0) {
                    int ammount = window.y;
                    window.y = 0;
                    window.height -= ammount;
                }
                if (window.x + window.width > screen.width) {
                    window.width = screen.width - window.x;
                }
                // Unlike getLineAcrossScreenByDirection, no bottom inset is taken off here, so a
                // flick may reach the full screen height.
                if (window.y + window.height > screen.height) {
                    window.height = screen.height - window.y;
                }
                getSt().setStatus(true);
                int startX = 0, startY = 0;
                if ("right".equalsIgnoreCase(direction)) {
                    startX = window.width - 1 - space;
                    startY = window.height / 2;
                    direction = "left";
                } else if ("left".equalsIgnoreCase(direction)) {
                    startX = space;
                    startY = window.height / 2;
                    direction = "right";
                } else if ("up".equalsIgnoreCase(direction)) {
                    startX = window.width / 2;
                    startY = space;
                    direction = "down";
                } else if ("down".equalsIgnoreCase(direction)) {
                    startX = window.width / 2;
                    startY = window.height - 1 - space;
                    direction = "up";
                } else {
                    // Any text that is not one of the four directions is sent as keys to the
                    // application window. The command still reports success.
                    winActiveWait(getSt());
                    getUiHandler().sendKeys(direction, getAppTitle(), currentWindowId, true, keySendDelay, keyToKeyDelay);
                    return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
                }

                flickOperation(window, startX, startY, direction);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick '" + direction + "'");
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    public Map<String, ?> flickCoordinate(int x, int y, String direction) {
        checkStop();
        setCommandLogLine(getSt(), "Flick '" + direction + "'" + " from " + "(" + x + ", " + y + ")");
        try {
            Rectangle window = getWindow();

            if (winActiveWait(getSt())) {
                getSt().setStatus(true);
                flickOperation(window, x, y, direction);
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick from point " + x + ", " +  y);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    public Map<String, ?> flickElement(String zone, String element, int offset, String direction) {
        checkStop();
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Flick element" + zone + ":" + element
                    + "[" + offset + "], direction: '" + direction + "'");
            RecognitionMethod recMethod = checkZoneAndElement(zone, element);
            Rectangle screen = getWindow();

            if (winActiveWait(getSt())) {
                zone = checkEmptyZoneName(zone);
                getSt().setRegion(
                        waitForElementInt(zone, element, offset, clickTimeout, getWindow(),
                                recMethod, 0, null, textColor, null));
                getSt().setStatus(true);

                if (getSt().getRegion() == null) {
                    getSt().setRegion(zoneController.getZoneRegion(zone, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element);
                } else {
                    // The flick starts from the centre of the found region. The bounds are the
                    // window read before the wait, not after it.
                    flickOperation(screen,
                            getSt().getRegion().getLocation().x + getSt().getRegion().getWidth() / 2,
                            getSt().getRegion().getLocation().y + getSt().getRegion().getHeight() / 2,
                            direction);
                }
            }
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to flick element '" + element + "'", 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * startX/startY are checked against screen.x/y on the low side but against width/height on the
     * high side. The end point is fixed at 10 pixels from the edge in the given direction. Any
     * direction other than the four throws a user-input InternalException. An out-of-range start
     * only sets an error status and does not throw.
     */
    private void flickOperation(Rectangle screen, int startX, int startY, String direction) {
        if (startX > (screen.width) || startY > (screen.height) || startX < screen.x
                || startY < screen.y) {
            getSt().setStatus(false);
            buildErrorMessage("Cannot flick from point x: " + startX + " y: " + startY
                    + ". Outside screen limits.");
        } else {
            int endX = 0;
            int endY = 0;
            if ("right".equalsIgnoreCase(direction)) {
                endX = screen.width - 10;
                endY = startY;
            } else if ("left".equalsIgnoreCase(direction)) {
                endX = 10;
                endY = startY;
            } else if ("up".equalsIgnoreCase(direction)) {
                endX = startX;
                endY = 10;
            } else if ("down".equalsIgnoreCase(direction)) {
                endX = startX;
                endY = screen.height - 10;
            } else {
                throw new InternalException(null, "unrecognized direction", InternalException.USER_INPUT_ERROR);
            }

            getSt().setStartPoint(new Point(startX, startY));
            getSt().setEndPoint(new Point(endX, endY));

            DeviceDriver dev = getUiHandler();
            dev.showGesture(getSt().getStartPoint(), getSt().getEndPoint(), false, false);

            // The trailing 5 is passed through to the driver unchanged.
            dev.flick(startX, startY, endX, endY, 5);
        }
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, String zoneName, String element, int maxOffsetToElement, int maxRetries, boolean click) {
        return swipeWhileNotFound(direction, space, 1000, zoneName, element, maxOffsetToElement, maxRetries, click);
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, int duration, String zoneName, String element, int maxOffsetToElement, int maxRetries, boolean click) {
        return swipeWhileNotFound(direction, space, duration, zoneName, element, 0, maxOffsetToElement, maxRetries, click);
    }

    public Map<String, ?> swipeWhileNotFound(String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click) {
        checkStop();
        log.debug("swipeWhileNotFound: d=" + direction + ", o="
                + space + ", t=" + duration + ", z=" + zoneName + ", e="
                + element + ", dl=" + maxOffsetToElement + ", r=" + maxRetries + ", c=" + click);
        String cZone = null;
        String cElement = null;
        // A direction such as "up:someElement" means "swipe inside this native container". The
        // text after the first ':' becomes the container element, and the zone is forced to
        // "NATIVE".
        int index = direction.indexOf(':');
        if (index >= 0) {
            cElement = direction.substring(index + 1);
            cZone = "NATIVE";
            direction = direction.substring(0, index);
        }

        return swipeWhileNotFoundInt(cZone, cElement, direction, space, duration, zoneName, element, offset, maxOffsetToElement, maxRetries, click, new WindowSwipeCheck(this));
    }

    public Map<String, ?> elementSwipeWhileNotFound(String containerZone, String containerElement, String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click) {
        checkStop();
        log.debug("elementSwipeWhileNotFound: cz=" + containerZone
                + "ce" + containerElement + "d="
                + direction
                + ", o=" + space + ", t=" + duration + ", z=" + zoneName + ", e="
                + element + ", dl=" + maxOffsetToElement + ", r=" + maxRetries + ", c=" + click);
        // Update full containment before any operation regarding the element recognition api
        if (partiallyContained) {
            ElementFinder.getInstance().setFullContainment(false);
        } else {
            ElementFinder.getInstance().setFullContainment(true);
        }

        // Use a drag start delay of at least 1 during the search, then restore it
        int originalValue = getDragStartDelay();
        // Only delays of 0 or less are raised to 1 and later put back. A positive delay is left as
        // it is.
        if (originalValue <= 0) {
            setDragStartDelay(1);
        }
        // If swipeWhileNotFoundInt threw, the delay and the containment setting would not be
        // restored. It currently turns exceptions into a response instead of throwing.
        Map<String, ?> swipeWhileNotFound = swipeWhileNotFoundInt(containerZone, containerElement, direction, space, duration, zoneName, element, offset, maxOffsetToElement, maxRetries, click, new ElementSwipeCheck(this));
        if (originalValue <= 0) {
            setDragStartDelay(originalValue);
        }
        // Restore Full containment value back to default.
        ElementFinder.getInstance().setFullContainment(true);

        return swipeWhileNotFound;
    }

    /**
     * The loop runs maxRetries+1 times, with a check before each swipe and no swipe after the last
     * check. With maxRetries=0 it makes a single check and never swipes. When a container is
     * given, both the search area and the swipe are limited to the container's bounds. If the
     * container is not found, the method fails.
     */
    private Map<String, ?> swipeWhileNotFoundInt(String containerZone, String containerElement, String direction, int space, int duration, String zoneName, String element, int offset, int maxOffsetToElement, int maxRetries, boolean click, SwipeFoundCheck c) {
        try {
            element = modifyElementNameIfNeeded(element);
            setCommandLogLine(getSt(), "Swipe to find " + element);
            getSt().setFound(false);
            RecognitionMethod recMethod = checkZoneAndElement(zoneName, element);
            Rectangle w = getWindow();
            if (containerElement != null) {
                RecognitionMethod containerRecMethod = checkZoneAndElement(containerZone, containerElement);
                getSt().setRegion(
                        waitForElementInt(containerZone, containerElement, 0, clickTimeout, w,
                                containerRecMethod, 0, null, null, null));
                if (getSt().getRegion() == null) {
                    throw new InternalException(null, "Failed to identify container: " + containerZone + ':' + containerElement, InternalException.ELEMENT_IDENTIFICATION);
                }
                w = new Rectangle(getSt().getRegion().getLocation().x, getSt().getRegion().getLocation().y, getSt().getRegion().getWidth(), getSt().getRegion().getHeight());
            }
            boolean watchCentered = false;
            com.torlelin.image.DeviceDriver dev = getUiHandler();
            for (int i = 0; i <= maxRetries; i++) {
                checkStop();
                if (c.isFound(zoneName, element, offset, w)) {
                    getSt().setFound(true);
                    // On a watch, the first time the element is found it may be dragged to the
                    // centre of its RecyclerView. The loop then runs again, using up one retry, so
                    // the check is repeated on the moved screen. The click happens only on a later
                    // match, or right away if no centring was needed.
                    if (((Device) dev).getDeviceInfo().getCategory() == DeviceCategory.WATCH && !watchCentered && swipeWatchElementToCenter()) {
                        watchCentered = true;
                    } else {
                        if (click) {
                            boolean nclick = false;
                            boolean rightClick = false;
                            // The "nclick:" and "rclick:" prefixes are matched without regard to
                            // case and removed before the second lookup. The two are exclusive,
                            // and nclick is checked first.
                            if (element != null && element.toLowerCase()
                                    .startsWith("nclick:")) {
                                nclick = true;
                                element = element.substring("nclick:".length());
                                log.debug("Will use nclick");
                            } else {
                                if (element != null && element.toLowerCase()
                                        .startsWith("rclick:")) {
                                    rightClick = true;
                                    element = element.substring("rclick:".length());
                                    log.debug("Will use rclick");
                                }
                            }


                            boolean fullContainment = false;
                            if (nclick && recMethod.equals(RecognitionMethod.WEB)) {
                                fullContainment = true;
                            }

                            if (recMethod != RecognitionMethod.NATIVE) {
                                // Wait 100 millis before locating the element again
                                ThreadWaits.sleep(100);
                                // The timeout is 0, so this is a single fresh lookup. If it fails,
                                // the region found earlier is kept and clicked.
                                ImageRegion reg = waitForElementInt(zoneName, element, offset, 0, getWindow(), recMethod,
                                        fullContainment ? 2 : 0, null, textColor, null);

                                if (reg != null) {
                                    getSt().setRegion(reg);
                                } else {
                                    log.debug("After wait element disapear");

                                }
                            }

                            // in case cursor gets outside the application window
                            if (getSt().getRegion().getClickPoint().x < 0) {
                                log.debug("Change x=0");
                                getSt().getRegion().getClickPoint().x = 0;
                            }
                            int width = this.appWidth;
                            int height = this.appHeight;
                            if (getSt().getRegion().getClickPoint().x >= width) {
                                getSt().getRegion().getClickPoint().x = width - 1;
                                log.debug("Change x=" + getSt().getRegion().getClickPoint().x);
                            }

                            if (getSt().getRegion().getClickPoint().y < 0) {
                                log.debug("Change y=0");
                                getSt().getRegion().getClickPoint().y = 0;
                            }
                            if (getSt().getRegion().getClickPoint().y >= height) {
                                getSt().getRegion().getClickPoint().y = height - 1;
                                log.debug("Change y=" + getSt().getRegion().getClickPoint().y);
                            }
                            if (recMethod == RecognitionMethod.WEB) {
                                if (dev.isNativeClickOnWeb()) {
                                    nclick = true;
                                }
                            }

                            // A right click always goes through internalClick, even when the
                            // element supports a direct click.
                            if ((dev.isElementClickSupported() || nclick) && getSt().getRegion().getElement() != null && !rightClick) {
                                getSt().getRegion().getElement().click();
                            } else {
                                internalClick(false, rightClick, 0, 0, false, 1, defaultClickDownTime);
                            }
                        }
                        getSt().setStatus(true);
                        break;
                    }
                } else if (i < maxRetries) {
                    swipeOperation(w, direction, space, duration);
                    // Delay when the handler is a DeviceController or the element is not native
                    if ((dev instanceof DeviceController || recMethod != RecognitionMethod.NATIVE)) {
                        // maxOffsetToElement is used here as a sleep time in milliseconds after
                        // each swipe, not as a distance.
                        ThreadWaits.sleep(maxOffsetToElement);
                    }
                }
            }

            setStatusTextFound(getSt());

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in element search '" + element + "'", 5);
        }
        return buildResponse(1 | SCROLL_TO_FIND_OPERATION | 4);
    }

    /**
     * This walks up from the searched element to the nearest RecyclerView ancestor. If there is
     * none, it uses the topmost ancestor. The element's centre Y is clamped to the screen, and the
     * element is then dragged to that parent's centre. It returns true only when the drag was more
     * than 10 pixels, that is, when it changed the screen.
     */
    private boolean swipeWatchElementToCenter() {
        DeviceDriver dev = getUiHandler();
        if (((Device) dev).getDeviceInfo().getCategory() == DeviceCategory.WATCH) {
            boolean found = false;
            DumpNode element = getSt().getSearchElement();
            DumpNode parent = element;
            while (!found && parent.getParent() != null) {
                parent = parent.getParent();
                String className = parent.getPropertyValue("class");
                if ("android.support.v7.widget.RecyclerView".equals(className)) {
                    found = true;
                }

            }

            int yCenter = (int) getSt().getSearchElement().getScreenBounds().getCenterY();
            int height = dev.getScreenSize2().height;

            // A negative centre becomes 1, and a centre past the bottom becomes height-1.
            if (yCenter < 0) {
                yCenter = 1;
            }
            if (yCenter > height) {
                yCenter = height - 1;
            }

            int x = (int) parent.getScreenBounds().getCenterX();
            int start = (int) parent.getScreenBounds().getCenterY();

            if (Math.abs(start - yCenter) > 10) {
                dev.drag(getDragStartDelay(), x, yCenter, x, start, 1500L);
                ThreadWaits.sleep(2000);
                return true;
            }
            return false;
        }

        return false;
    }

    public Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2) {
        // When called this way, the default click-down time of 100 ms is used as the drag
        // duration.
        return dragCoordinates(x1, y1, x2, y2, defaultClickDownTime);
    }

    @Override
    public Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2, int duration) {
        setCommandLogLine(getSt(), "Drag from: X1: " + x1 + ", Y1: " + y1 + ", to X2: "
                + x2 + ", Y2: " + y2);
        try {
            winActiveWait(getSt());
            getSt().setScreen(getScreen(true));
            getSt().setStatus(true);
            getSt().setStartPoint(new Point(x1, y1));
            getSt().setEndPoint(new Point(x2, y2));
            DeviceDriver deviceController = getUiHandler();
            deviceController.showGesture(getSt().getStartPoint(), getSt().getEndPoint(), false, false);
            deviceController.drag(getDragStartDelay(), x1, y1, x2, y2, duration);

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to perform coordinate drag");
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }


    public Map<String, ?> dragDrop(String zoneName, String objecToDrag, int offsetToObjectToDrag, String objetToDropOn, int offsetToObjectToDropOn) {
        return dragDrop(zoneName, objecToDrag, offsetToObjectToDrag, objetToDropOn, offsetToObjectToDropOn, defaultClickDownTime);
    }

    @Override
    public Map<String, ?> dragDrop(String zoneName, String element1, int offset1, String element2, int offset2, int duration) {
        element1 = modifyElementNameIfNeeded(element1);
        setCommandLogLine(getSt(), "Drag '" + element1 + "' and drop it on '" + element2
                + "'");
        try {
            RecognitionMethod srcRecMethod = checkZoneAndElement(zoneName, element1);
            RecognitionMethod dstRecMethod = checkZoneAndElement(zoneName, element2);
            // Both elements are checked before anything is located. The drop target is looked up
            // only after the source is found. On failure the region is set to the whole zone, for
            // the report.
            if (winActiveWait(getSt())) {
                zoneName = checkEmptyZoneName(zoneName);
                ImageRegion element = null;
                // first locate the element to drag
                getSt().setStatus(true);
                getSt().setRegion(
                        waitForElementInt(zoneName, element1, offset1, clickTimeout,
                                getWindow(), srcRecMethod, 0, null, textColor, null));
                if (getSt().getRegion() == null) {
                    getSt().setRegion(zoneController.getZoneRegion(zoneName, getWindow()));
                    getSt().setStatus(false);
                    buildElementNotIdentifiedErrorMessage(element1, zoneName);
                } else {
                    element = getSt().getRegion();
                    getSt().setRegion(
                            waitForElementInt(zoneName, element2, offset2, clickTimeout,
                                    getWindow(), dstRecMethod, 0, null, textColor2, null));
                    if (getSt().getRegion() == null) {
                        getSt().setRegion(zoneController.getZoneRegion(zoneName, getWindow()));
                        getSt().setStatus(false);
                        buildElementNotIdentifiedErrorMessage(element2, zoneName);
                    } else {
                        getSt().setStartPoint(new Point(element.getClickPoint().x, element.getClickPoint().y));
                        getSt().setEndPoint(new Point(getSt().getRegion().getClickPoint().x, getSt().getRegion().getClickPoint().y));

                        com.torlelin.image.DeviceDriver dev = getUiHandler();
                        dev.showGesture(getSt().getStartPoint(), getSt().getEndPoint(),
                                false, false);
                        dev.drag(getDragStartDelay(), element.getClickPoint().x, element.getClickPoint().y,
                                getSt().getRegion().getClickPoint().x, getSt().getRegion().getClickPoint().y, duration);
                    }
                }
            }

        } catch (Throwable e) {
            return buildExceptionResponse(e, "Failed to drag: '" + element1
                    + "' and drop it at '" + element2 + "'", 5);
        }
        return buildResponse(1 | CHANGE_SCREEN_OPERATION | 4);
    }

    /**
     * A command that starts with a quote runs up to the closing quote, and the rest, trimmed,
     * becomes the arguments. With no closing quote, everything after the opening quote is the
     * command and there are no arguments. Otherwise the command is split at the first space. The
     * arguments are null when there are none.
     */
    public Map<String, ?> run(String commandLine) {
        commandLine = commandLine.trim();
        setCommandLogLine(getSt(), "Run '" + commandLine + "'");
        getSt().setStatus(true);

        try {
            checkStop();
            String command = null;
            String cmdLine = null;
            if (commandLine.startsWith("\"")) {
                int i = commandLine.indexOf('"', 1);
                if (i < 0) {
                    command = commandLine.substring(1);
                } else {
                    command = commandLine.substring(1, i);
                    cmdLine = commandLine.substring(i + 1).trim();
                }
            } else {
                int i = commandLine.indexOf(' ');
                if (i >= 0) {
                    command = commandLine.substring(0, i).trim();
                    cmdLine = commandLine.substring(i + 1);
                } else {
                    command = commandLine;
                }
            }
            com.torlelin.image.DeviceDriver uiHandler = getUiHandler();
            getSt().setText(uiHandler.runCommand(command, cmdLine));
        } catch (Throwable e) {
            return buildExceptionResponse(e, "Error in running '" + commandLine + "'");
        }
        return buildResponse(5);
    }


    @Override
    public Map<String, ?> setNetworkConditions(String profileName) {
        // A duration of 0 is passed on unchanged. What 0 means is decided by
        // NetworkConditionsManager.
        return setNetworkConditions(profileName, 0);
    }

    public Map<String, ?> setNetworkConditions(String profileName, int amountOfTimeInMilliseconds) {
        try {
            checkStop();

            String logLine = "";
            // A blank profile name cancels the current profile, and the log line says so instead
            // of showing a duration.
            if (NetworkConditionsManager.isBlank(profileName)) {
                logLine = String.format("Cancel network condition profile");
            } else {
                logLine = String.format("Set network condition profile to '%s' for a duration of %d milliseconds", profileName, amountOfTimeInMilliseconds);
            }

            setCommandLogLine(getSt(), logLine);

            Device device = (Device) getUiHandler();
            NetworkConditionsManager.getInstance().setNetworkConditionsTimed(device, profileName, amountOfTimeInMilliseconds);
            getSt().setStatus(true);

            return buildResponse(5);

        } catch (Throwable t) {
            // The status and message are set here because buildExceptionResponse is given null
            // instead of the Throwable.
            getSt().setStatus(false);
            getSt().setErrorMessage(t.getMessage());

            return buildExceptionResponse(null, t.getMessage());
        }
    }
}
