/*
 * Declares the operations for driving an iOS device: input gestures, UI dumps, alert handling, app
 * launch and device queries. Only a core set is abstract. Most other methods have defaults that
 * throw InternalException, mostly with OPERATION_FAILURE, so an implementation supports such an
 * operation only by overriding it. Coordinates pass through convert, which multiplies them by the
 * implementation's getScale.
 */
package com.torlelin.device.ios.xcautomation;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

public interface IosDevice {
    /**
     * Compares lower-cased model strings: exact matches for "iphone 6", "iphone 6s" and "ipad
     * pro", prefix matches for "iphone7,2" and "iphone8,1". So "iPhone8,1" gives 0.5, while
     * "iPhone 6 Plus" and null give 1.
     */
    default public double getScaleForDevice(String deviceModel){
        if (deviceModel!= null && (deviceModel.toLowerCase().equals("iphone 6") ||
                deviceModel.toLowerCase().equals("iphone 6s") ||
                deviceModel.toLowerCase().startsWith("iphone7,2") ||
                deviceModel.toLowerCase().startsWith("iphone8,1") ||
                deviceModel.toLowerCase().equals("ipad pro")))
            return 0.5;
        return 1;
    }

    public double getScale();

    /** The bundle id of the app in front; getDeviceModel answers it. */
    default String getCurrentBundleId() { return getDeviceModel(); }
    public boolean isAlive();
    public String getDeviceModel();
    public void close();
    public void tapAt(int x, int y, boolean taphold);
    /**
     * The default ignores delay, count and interval and taps exactly once.
     */
    public default void tapAtWithDelay(int x, int y, boolean taphold, int delay, int count, int interval) { tapAt(x, y, taphold); };

    public void type(String keysSequence);
    public void swipe(int startx, int starty, int endx, int endy, long duration, boolean scrollMode, int times);
    public void pressAt(int x, int y, long pressTime);

    public void setCaptureEnabled(boolean captureEnabled);
    public String dumpUi(boolean force);
    /**
     * Like most defaults here, this throws OPERATION_FAILURE unless an implementation overrides
     * it.
     */
    public default String runScript(String script){throw new InternalException(null, "runScript is not implemented.", InternalException.OPERATION_FAILURE); }

    public void resetDevice();
    public void lockDevice();
    /**
     * Unlike most defaults here, this one throws with INTERNAL_ERROR.
     */
    default public boolean ping(){throw new InternalException(null, "Ping is not implemented.", InternalException.INTERNAL_ERROR);}

    /**
     * The default always throws; the four-point pinch is the supported form.
     */
    public default void pinchLegacy(boolean out, Point corner1, Point corner2, long duration, boolean force){throw new InternalException(null,
            "should use pinch(Point,Point,Point,Point,long)", InternalException.INTERNAL_ERROR);}

    public void pinch(Point pointA1, Point pointA2, Point pointB1, Point pointB2, long a2bMovingTime);

    default public void shake(){ throw new InternalException(null, "shake is not implemented.", InternalException.OPERATION_FAILURE); }

    public String dump(DumpOptions dumpOptions);
    default public boolean checkPortOnDevice(int port) {
        throw new InternalException(null, "checkPortOnDevice not implemented.", InternalException.OPERATION_FAILURE);
    }

    public void sendInput(String locator, int x, int y, int width, int height, String wheel, String value, boolean byValue, boolean async);

    String[] queryElements(String locator, int x, int y, int width, int height, int wheelIndex);

    String getServerVersion();

    String getDeviceName();

    default public void performGesture(String gestureDescription, int timeout){ throw new InternalException(null, "Perform gesture not implemented.", InternalException.OPERATION_FAILURE); }

    public default void moveWheel(String locator, int x, int y, int width, int height, String wheel, int steps, String direction) {
        throw new InternalException(null, "Moving wheel is not implemented.", InternalException.OPERATION_FAILURE);
    }

    public default String getDeviceTime(){ throw new InternalException(null, "getDeviceTime not implemented.", InternalException.OPERATION_FAILURE); }

    /**
     * Takes a rules map of the same Map<String, Object> type as setAlertsHandlingRules; both
     * defaults throw until overridden.
     */
    public default void handleAllAlerts(Map<String, Object> rules){ throw new InternalException(null, "handleAllAlerts not implemented.", InternalException.OPERATION_FAILURE); }

    public default String getVersion() {
        throw new InternalException(null, "getVersion not implemented.", InternalException.OPERATION_FAILURE);
    }

    public default void launchApp(String bundleId, long timeout, ArgumentMap extras) {throw new InternalException(null, "launch not implemented.", InternalException.OPERATION_FAILURE);}

    public default void setQuality(int quality) {throw new InternalException(null, "setQuality not implemented.", InternalException.OPERATION_FAILURE);}

    public default void setImageRate(long imageRate) {throw new InternalException(null, "setImageRate not implemented.", InternalException.OPERATION_FAILURE);}

    public default void pressVolume(boolean up) {throw new InternalException(null, "clickVolume not implemented.", InternalException.OPERATION_FAILURE);}

    public default void clickVolume() {throw new InternalException(null, "clickVolume not implemented.", InternalException.OPERATION_FAILURE);}

    public default Dimension getScreenSize(){ throw new InternalException(null, "clickPower not implemented.", InternalException.OPERATION_FAILURE); }

    /**
     * A no-op default, so callers can invoke it on any implementation without a check.
     */
    public default void initialize() {
    }

    public default String restartPaltiel() {
        throw new InternalException(null, "restartPaltiel not implemented.", InternalException.OPERATION_FAILURE);
    }

    /**
     * Each coordinate is multiplied by getScale and truncated toward zero: (301, 99) at scale 0.5
     * becomes (150, 49).
     */
    public default Point convert(Point p){
        return new Point(new Double(p.getX() * getScale()).intValue(), new Double(p.getY() * getScale()).intValue());
    }

    /**
     * Wraps the raw coordinates in a Point so they take the same scaling as convert.
     */
    public default Point toDevicePoint(int x, int y) {
        return convert(new Point(x, y));
    }

    public default void setAlertsHandlingRules(Map<String, Object> rules){ throw new InternalException(null, "setAlertsHandlingRules not implemented.", InternalException.OPERATION_FAILURE); }

    public default void setDumpParameters(String params) {throw new InternalException(null, "setDumpParameters not implemented.", InternalException.OPERATION_FAILURE); }


}
