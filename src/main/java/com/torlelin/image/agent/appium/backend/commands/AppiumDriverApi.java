/*
 * Declares the device operations that command classes call through their api field. Almost every
 * operation returns a map as its response. The exceptions are getElementDataFromAppiumId, which
 * returns a CacheEntry, findElements, which returns a list of strings, and getDevicesInformation2,
 * which returns a plain Object. ControllerAdapter implements each method by forwarding it to a
 * Controller, and AbstractCommandExecutor hands one such adapter to every command it builds.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

import java.util.List;
import java.util.Map;

public interface AppiumDriverApi {
    /**
     * Element methods name their target by element, elementType and index; ControllerAdapter
     * passes these to the controller unchanged.
     */
    Map<String, ?> elementGetProperty(String element, String elementType, int index, String key);

    Map<String, ?> sendText(String text);

    Map<String, ?> applicationClose(String application);

    Map<String, ?> install(String path, boolean disableSensor, boolean reinstall);

    Map<String, ?> getInstalledApplications();

    Map<String, ?> launch(String application, boolean instrument, boolean waitForLaunch);

    Map<String, ?> uninstall(String application);

    Map<String, ?> applicationClearData(String application);

    CacheEntry getElementDataFromAppiumId(String elementKey);

    Map<String, ?> hybridRunJavascript(String extractedBody, int autowait, String keepContext);
    Map<?, Object> getBrowserTabIdList();
    Map<?, Object> getCurrentBrowserTabId();
    Map<String, ?> getVisualDump(String withScreenshot);
    Map<String, ?> getDeviceProperty(String property);

    Map<String, ?> elementSendText(String element, String elementType, int index, String text);

    Map<String, ?> closeKeyboard();

    Map<String, ?> setShowReport(boolean show);

    Map<String, ?> click(String element, String elementType, int x, int y);

    Map<String, ?> deviceAction(String action);

    Map<?, Object> switchToBrowserTab(String tabId);

    Map<String, ?> setProperty(String key, String value);

    Map<String, ?> getCurrentApplicationName();

    Map<String, ?> getNetworkConnection(String type);

    Map<String, ?> run(String command);
    Map<String, ?> setLocation(String latitude, String longitude);

    Map<String, ?> shake();
    /**
     * Here index is a String, not an int as in the element methods.
     */
    List<String> findElements(BaseStrategy strategy, String xpath, String imagePath, String index);

    Map<String, ?> setNetworkConditions(String latency, int throughput);

    Map<String, ?> drag(String startElement, String endElement, int speedX, int speedY, int duration);

    Object getDevicesInformation2();
    Map<String, ?> sleep(int millisecond);

    Map<String, ?> swipe(String startingPoint, int endingPointY, int endingPointX);

    Map<String, ?> setProjectBaseDirectory(String path);

    Map<String, ?> releaseClient();

    /**
     * ControllerAdapter implements this by calling its own setDefaultTimeout, which this interface
     * does not declare.
     */
    Map<String, ?> setDefaultTimeout2(int timeout);

    Map<String, ?> setReporter(String reportLevel, String folder, String testName);

    Map<String, ?> setShowPassImageInReport(boolean show);

    Map<String, ?> setSpeed(String speed);

    Map<String, ?> capture(String type);

    /**
     * endY is a boxed Boolean, unlike the other parameters. ControllerAdapter unboxes it, so a
     * null value fails there with NullPointerException.
     */
    Map<String, ?> swipeWhileNotFound(String direction, int swipesLimit, int drag, String element, String elementType, int startX, int startY, int endX, Boolean endY);

    Map<String, ?> getNVProfiles();

    Map<String, ?> setNetworkConnection(String connectionName, boolean enable);

    Map<String, ?> elementGetText(String element, String elementType, int index);
    Map<String, ?> getProperty(String property);

    /**
     * Ten positional parameters, seven of them consecutive strings, so arguments passed in the
     * wrong order still compile.
     */
    Map<String, ?> startActivity(String activityName, String intentAction, String intentCategory, String intentFlags, String component,String dataUri,String mimeType,String packageName,boolean waitForLaunch,int timeoutInSeconds);
    Map<String, ?> generateReport(boolean openReport);

    /**
     * Second click overload, told apart from the first only by parameter types. Here index is a
     * String and elementType an int, whereas elementGetText and similar methods take elementType
     * as a String and index as an int.
     */
    Map<String, ?> click(String lable, String index, int elementType, int param, int period, int occurrence);

    Map<String, ?> pinch(boolean type, int pointX, int pointY, int duration, boolean increaseZoom);

    Map<String, ?> dragCoordinates(int x1,int y1,int x2,int y2, int duration);

    Map<String, ?> setDefaultClickDownTime(int time);

	Map<String, ?> clickCoordinate(int x,int y, int times);

	/**
	 * touchUp takes no coordinates, while the multi-touch variants each add a finger argument;
	 * ControllerAdapter forwards all of them unchanged.
	 */
	Map<String, ?> touchDownCoordinate(int x, int y);

	Map<String, ?> touchMoveCoordinate(int x, int y);

	Map<String, ?> touchUp();

	Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger);

	Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger);

	Map<String, ?> multiTouchUp(int finger);
}
