/*
 * Base for input actions aimed at one screen point; each lazily works out what lies under that
 * point and caches it. It finds the element, a web identification string, a web dump with the
 * matching web element, and the element's bounds. findElement feeds computeIdentification and
 * collectWebDump, and each compute method stores its result in a field so later calls skip the
 * device. The plain getters only read those fields and return null until the matching compute
 * method has run, except getBounds, which runs computeBounds itself.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.RegionDetector;
import com.torlelin.application.StudioConfig;
import com.torlelin.recorder.GestureConfig;
import com.torlelin.recorder.WebPositionResolver;
import com.torlelin.recorder.locator.ElementLocator;
import com.torlelin.utils.NoOpHandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public abstract class CoordinateAction extends InputAction implements ActionTarget {

    protected Point point;
    protected Rectangle bounds = null;
    protected ElementLocator element = null;
    protected String webIdentification = null;
    protected ElementLocator cachedElement = null;
    protected String identifier = null;
    /**
     * Always false; subclasses pass it to their touch calls.
     */
    protected final static boolean relativeFlag = Boolean.FALSE;
    protected WebDumpLoader webDump = null;
    protected DumpWebElement webElementInfo = null;
    protected int targetIndex = -1;

    CoordinateAction(Device device, InputEvent event, Point point) {
        super(device, event);
        this.point = point;
    }

    @Override
    public String toString() {
        return super.toString() + "\tEvent coordinates = (" + getPoint().x + "," + getPoint().y + ")"
                + "\n\tEvent time = " + getEvent().getWhen() + "\n\tEvent ID = " + getEvent().hashCode() + "\n";
    }

    @Override
    public InputEvent getEvent() {
        return this.event;
    }

    public MouseEvent getMouseEvent() {
        return (MouseEvent) getEvent();
    }

    @Override
    public Point getPoint() {
        return this.point;
    }

    /**
     * Find the current element on this action's point
     *
     * @return the found element
     */
    public synchronized ElementLocator findElement() {
        // A found element is kept; when the search finds nothing the field stays null, so the next
        // call searches again.
        if (element != null) {
            return element;
        }
        // WP8 devices with a loaded dump search that dump; all other cases ask the device for the
        // element at the point.
        if (resolveDevice().getDeviceType() == DeviceType.WP8 && dumpInfo != null) {
            element = (ElementLocator) resolveDevice().findElementAt(point, dumpInfo);
        } else {
            element = (ElementLocator) resolveDevice().getElementAtPoint(point);
        }

        // Fill dump tree if empty.
        if (dumpInfo == null && element != null) {
            if (element.getSearchElement() != null)
                dumpInfo = element.getSearchElement();
        }
        return element;
    }

    @Override
    public ElementLocator getElement() {
        return element;
    }

    /**
     * Collect the current element's identification string
     *
     * @return identification string
     */
    public synchronized String computeIdentification() {
        // A cached identification is returned as is; otherwise the element is looked up if needed,
        // and null comes back when no element lies at the point. A null result is not cached, so
        // the next call tries again.
        if (webIdentification != null) {
            return webIdentification;
        }
        if (element == null) {
            findElement();
        }
        if (element == null) {
            return null;
        }

        WebPositionResolver builder = new WebPositionResolver(resolveDevice());

        webIdentification = builder.findWebElementPosition(element, getDump());
        return webIdentification;
    }

    @Override
    public String getIdentification() {
        return webIdentification;
    }

    /**
     * Collect web dump including all identification information for one element found at this action's point
     *
     * @return the web dump containing this element
     */
    public synchronized WebDumpLoader collectWebDump() {
        // The identification step mirrors computeIdentification; without an identification no web
        // dump is collected.
        if (webIdentification == null) {
            if (element == null) {
                findElement();
            }
            if (element == null) {
                return null;
            }
            WebPositionResolver builder = new WebPositionResolver(resolveDevice());
            webIdentification = builder.findWebElementPosition(element, getDump());
        }

        if (webIdentification == null) {
            return null;
        }

        if (webDump != null) {
            return webDump;
        }
        try {
            // Only the first entry of the device's element listing is used, cast to a web dump.
            webDump = (WebDumpLoader) resolveDevice().listElements(false, NoOpHandler.getInstance()).get(0);

            if (webDump != null) {
                // The web dump is wrapped under an empty native root so the finder can search it
                // from the action's point; a failure here is logged and leaves webElementInfo
                // unset, while the dump is still returned.
                DumpTreeNode nativeRootNode = new DumpTreeNode(null, null);
                DumpWebElement tempRoot = new DumpWebElement(nativeRootNode, webDump, null);

                try {
                    webElementInfo = (DumpWebElement) com.torlelin.image.deviceactions.analyzer.ElementFinder.findElementAt(
                            ElementFinder.getInstance().findAtPoint(getPoint(), tempRoot, true, false), getPoint(),
                            resolveDevice());
                } catch (Exception exc) {
                    _log.error("Failed to find web identification", exc);
                }
            }
        } catch (Exception exc) {
            // A failure while listing is logged, and the method returns whatever webDump holds,
            // which may be null.
            _log.error("Failed to collect web dump", exc);
        }

        return webDump;
    }

    @Override
    public DumpWebElement getWebElementInfo() {
        return webElementInfo;
    }

    /**
     * Compute the final bounds of the element on which the action's point was located.
     *
     * @return bounds
     */
    public Rectangle computeBounds() {
        // Manual mode and a missing image both give null before the cache is checked, so in those
        // cases even a cached bounds is not returned.
        if (StudioConfig.isManualMode() == true) {
            return null;
        }

        if (getImage2() == null) {
            return null;
        }

        if (bounds != null) {
            return bounds;
        }

        // iOS and iOS app devices use the iPhone gesture settings; every other device type uses
        // the Android ones.
        DeviceType dt = resolveDevice().getDeviceType();
        GestureConfig config;
        if (dt == DeviceType.IOS || dt == DeviceType.IOS_APP) {
            config = GestureConfig.iphoneConfig;
        } else {
            config = GestureConfig.androidConfig;
        }

        // The search box starts half a swipe step above and left of the point, with width and
        // height both set to the swipe retry count; for point (200, 300) and a half step of 5 it
        // starts at (195, 295).
        RegionDetector regionDetector =
                new RegionDetector(getImage2(),
                        new Rectangle(getPoint().x - config.getHalfSwipeStep(), getPoint().y - config.getHalfSwipeStep(),
                                config.getSwipeRetries(), config.getSwipeRetries()), config.getSwipeTimeout(),
                        config.getScrollStep(), config.getFlingDistance(), config.getDragDistance());
        // Only a successful detection is cached; a failure returns null, and detection runs again
        // on the next call.
        if (regionDetector.start()) {
            bounds = regionDetector.getRegion();
            return bounds;
        }
        return null;
    }

    @Override
    public Rectangle getBounds() {
        return computeBounds();
    }
}
