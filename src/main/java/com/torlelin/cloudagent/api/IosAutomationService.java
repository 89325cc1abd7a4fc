package com.torlelin.cloudagent.api;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface IosAutomationService {

    /**
     * Calls are matched by method name and parameter types, so the many int parameters must keep
     * their order; swapping two still compiles but changes what the agent reads.
     */
    void changeOrientation(String serialNumber, boolean enabled);

    void click(String serialNumber, int x, int y, boolean inPixels);

    void clickPower(String serialNumber);

    void clickVolume(String serialNumber, boolean up);

    void doubleHome(String serialNumber);

    String dump(String serialNumber, String asJson);

    String getDeviceLockStatus(String serialNumber);

    String getDeviceTime(String serialNumber);

    String getLocalWiFiAddress(String serialNumber);

    String getOrientation(String serialNumber, boolean isLandscape);

    String[] getPickerValues(String serialNumber, String label, int index, int duration, int check1, int check2, int isAirplane);

    Dimension getScreenSize(String serialNumber);

    String getVersion(String serialNumber);

    /**
     * Map values are serialized too, so every value put in arguments must be Serializable.
     */
    void handleAllAlerts(String serialNumber, Map<String,Object> arguments);

    void home(String serialNumber);

    void launch(String serialNumber, String id, long timeout, Map<String,Object> arguments, boolean relaunchIfAppRunning, boolean bool);

    void longClick(String serialNumber, int x, int y, long holdTimeMillis);

    void movePickerWheelBy(String serialNumber, String label, int index, int duration, int check1, int check2, String value, int isAirplane, String d);

    void performGesture(String serialNumber, String gesture, int maxOffset);

    void pinch(String serialNumber, Point firstPoint, Point endPointfirst, Point secondPointair, Point endPointsecond, long duration);

    void repeatedClick(String serialNumber, int x, int y, boolean inPixels, int repeat, int tapInterval, int delay);

    void select(String serialNumber, String label, int index, int duration, int check1, int check2, String value, String isAirplane, boolean isMobile, boolean b);

    void sendSwipe(String serialNumber, int startPointX, int startPointY, int endPointX, int endPointY, long swipeDuration, boolean inPixels, int numOfSteps);

    void setAlertsHandlingRules(String serialNumber, Map<String,Object> arguments);

    void setImageQuality(String serialNumber, int alpha);

    void setImageRate(String serialNumber, int number);

    void type(String serialNumber, String text);
}
