package com.torlelin.cloudagent.api;

import com.torlelin.image.OperationResult;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface AndroidDevicesService {

    /**
     * Every call is serialized and sent to the agent, so each argument and return type,
     * OperationResult and Dimension included, must be Serializable on both sides.
     */
    void addAndroidDeviceListChangeListener(byte[] readBuffer, String listenerId);

    void chromeClose(String serialNumber);

    String chromeExecuteJavaScript(String serialNumber, String javascriptCode, long timeout);

    String chromeGetActiveTabId(String serialNumber);

    List<String> chromeGetTabIdList(String serialNumber);

    void chromeInitClient(String serialNumber, boolean flag, long chromeDebugTimeout);

    boolean chromeIsCurrentTabActive(String serialNumber, int tabId);

    void chromeNavigate(String serialNumber, String url);

    boolean chromeSwitchToTab(String serialNumber, String tabId);

    boolean chromeWaitForPageToLoad(String serialNumber, long timeout);

    void createForward(String serialNumber, int local, int remote);

    String executeShellCommand(String serialNumber, String command, long timeout);

    String[] getAllAndroidDevices();

    int getAndroidConnectionServingPort();

    String getCollectedDeviceEvents(String serialNumber);

    int getDeviceLoggingServicePort();

    String getDeviceProperty(String serialNumber, String property);

    /**
     * The whole screenshot comes back in one response and is held in memory at once.
     */
    byte[] getDeviceScreenshot(String serialNumber);

    Map<String,String> getProperties(String serialNumber);

    boolean isAdbConnected();

    boolean isAndroidLoggerRunning(String serialNumber);

    boolean isEmulator(String serialNumber);

    boolean isOffline(String serialNumber);

    boolean isOnline(String serialNumber);

    String pullFilePathToDHM(String serialNumber, String source);

    void registerAndroidLogger(String serialNumber, byte[] loggerId);

    void removeAndroidDeviceListChangeListener(byte[] readBuffer, String id);

    void removeForward(String serialNumber, int local, int remote);

    void startCollectingDeviceEvents(String serialNumber);

    void stopAndroidLogger(String serialNumber, byte[] loggerId);

    void uiautomatorChangeOrientation(String serialNumber, boolean flag);

    void uiautomatorClick(String serialNumber, int x, int y);

    void uiautomatorClose(String serialNumber);

    void uiautomatorDoubleClick(String serialNumber, int x, int y, long duration);

    String uiautomatorDumpWindowHierarchy(String serialNumber);

    void uiautomatorFlickSwipe(String serialNumber, int startX, int startY, int endX, int endY, int steps);

    String uiautomatorGetDeviceTime(String serialNumber);

    String uiautomatorGetForegroundPackage(String serialNumber);

    void uiautomatorInit(String serialNumber);

    void uiautomatorInjectText(String serialNumber, String appName);

    void uiautomatorLongClick(String serialNumber, int x, int y, int scale);

    void uiautomatorPinch(String serialNumber, boolean rotation, boolean zoom, int resolutionX, int resolutionY, int delaySteps);

    String uiautomatorRunAdbShell(String serialNumber, String command);

    /**
     * The two uiautomatorSendText overloads are told apart by parameter types, which each call
     * carries with the method name; changing either signature breaks calls to agents built against
     * the old one.
     */
    OperationResult uiautomatorSendText(String serialNumber, String text, int index, boolean flag);

    OperationResult uiautomatorSendText(String serialNumber, String className, int x, int y, int width, int height, String argument);

    void uiautomatorSetFlickSwipe(String serialNumber, boolean flag);

    void uiautomatorSetQuality(String serialNumber, int quality);

    void uiautomatorSetRefresh(String serialNumber, int scale);

    void uiautomatorStartBatteryMonitor(String serialNumber, boolean flag);

    void uiautomatorStopBatteryMonitor(String serialNumber);

    void uiautomatorSwipe(String serialNumber, int fromX, int fromY, int toX, int toY, int delta, long interval, boolean state, Dimension dimension);

    OperationResult uiautomatorSwipeText(String serialNumber, String className, int x, int y, int width, int height, String argument);

    void uiautomatorTouchDown(String serialNumber, int x, int y);

    void uiautomatorTouchMove(String serialNumber, int x, int y);

    void uiautomatorTouchUp(String serialNumber, int x, int y);

    void uiautomatorUnlockDevice(String serialNumber);

    void pushFile(String serialNumber, String agentFilePath, String destination);
}
