/*
 * Declares the command set an automation agent offers: waiting for and acting on recognized
 * elements inside named zones, coordinate gestures and text entry, installing, launching and
 * removing applications, binding and releasing devices, device logs, reporting and support data.
 * Most operations return a map keyed by string, so callers read outcomes from the map rather than
 * from a typed result. The hooks initCommandParams, preExecutionChecking, aboutToExecute and
 * postExecutionChecking receive a command or class name, so an implementation can run its checks
 * before and after each command.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.agent.ImageRenderer;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.Parameter2;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface AgentCommands {


	/**
	 * Takes two separate rectangles, searchArea and simSearchArea, together with the
	 * RecognitionMethod that picks how the element is recognized.
	 */
	Map<?, Object> waitForElementToAppear(String elementName,
			String zoneName, int maxSkewingLevel, int interval,
			Rectangle searchArea, RecognitionMethod searchType,
			boolean exact, String deviceScreenName, boolean force,
			boolean exitIfNot, Rectangle simSearchArea);

	void initCommandParams();

	void updatePostScreen();

	void preExecutionChecking(String commandName);

	void aboutToExecute(String commandName, Command2 command,
			List<Parameter2> params);

	void releaseController();

	Collection<String> getActiveDevicesSerialNumbers();

	DeviceDriver getUiHandler();

	/**
	 * Returns the written File; the isReport flag and the inputState map go along with the frame
	 * and its renderer.
	 */
	File saveImage(Frame2 frame, ImageRenderer renderer,
			Map<String, Object> inputState, String deviceName,
			boolean isReport);

	/**
	 * Read side of the drag delay; its setter returns a result map instead of void, like the other
	 * commands.
	 */
	int getDragStartDelay();

	HashMap<String, ?> setDragStartDelay(int dragStartDelay);

	Map<String, ?> dragDrop(String elementNameA, String elementNameB, int boostRun,
			String zoneName, int maxSkewingLevel, int minSkewingLevel);

	Map<String, ?> drag(String elementName, String zoneName, int x, int y,
			int duration, int boostRun);

	Map<String, ?> elementListSelect(String text, String zoneName, int boostRun, boolean exact);

	Map<String, ?> runNativeAPICall(String component, String method,
			int boostRun, String args);

	Map<String, ?> elementGetText(String zoneName, String elementName,
			int boostRun);

	Map<String, ?> elementSendText(String zoneName, String elementName,
			int boostRun, String text);

	Map<String, ?> click(String zoneName, String elementName, int delay, int clickCount);

	Map<String, ?> elementSetProperty(String zoneName, String elementName,
			int boostRun, String propName, String propValue);

	Map<String, ?> setDevice(String deviceName);

	Map<String, ?> setReporter(String reporterName, String testDir, String testName);

	Map<String, ?> getAllZonesWithElement(String element);

	Map<String, ?> getTextIn(String type, String name, int timeoutSeconds, String subType, String direction,
			int width, int height, int offsetX, int offsetY);

	Map<String, ?> clearDeviceLog();

	Map<String, ?> getDeviceLog();

	Map<String, ?> closeKeyboard();

	Map<String, ?> pinch(boolean x, int y, int distance, int interval);

	Map<String, ?> install(String appFile, boolean instrument,
			boolean instrumentWithLibs);

	Map<String, ?> uninstall(String bundleId);

	Map<String, ?> applicationClose(String bundleId);

	Map<String, ?> applicationClearData(String bundleId);

	Map<String, ?> releaseDevice(String reportOutput, boolean generateReport,
			boolean keepSuite, boolean forceClose);

	Map<String, ?> getDevicesInformation();

	Map<String, ?> getConnectedDevices();

	Map<String, ?> resetDeviceBridge();

	/**
	 * Overload that names a single device id; the no-argument form takes no target.
	 */
	Map<String, ?> resetDeviceBridge(String deviceId);

	Map<String, ?> lockDevice(String key);

	String getAppTitle();

	Map<String, ?> addDevice(String deviceName, String host);

	Map<String, ?> launch(String bundleOrPkg, boolean instrument,
			boolean withLibs);

	Map<String, ?> hybridRunJavascript(String scriptName, int executionMode,
			String zoneName);

	Map<String, ?> sendText(String text);

	Map<String, ?> swipe(String direction, int distance, int time);

	Map<String, ?> flick(String direction, int duration);

	Map<String, ?> dragCoordinates(int startX, int startY, int endX,
			int endY, int duration);

	Map<String, ?> openDevice();

	Map<String, ?> setNetworkConditions(String zipFilePath);

	Map<String, ?> closeDevice();

	Map<String, ?> reboot(int timeoutSeconds);

	/**
	 * Read side of the default press time; setDefaultClickDownTime reports through a HashMap, as
	 * setDragStartDelay does.
	 */
	int getDefaultClickDownTime();

	HashMap<String, ?> setDefaultClickDownTime(int pressTime);

	Map<String, ?> clickCoordinate(int x, int y, int duration);

	Map<String, ?> collectSupportData(String componentName, String platform,
			String applicationName, String deviceName, String callerPhone,
			String comment, boolean sendKeep, boolean addScreenshot);

	String getClientID();

	/**
	 * Serial-number binding: ownsDeviceBySN queries, unbindDeviceBySN reports its outcome as a
	 * boolean, and bindDeviceBySN returns nothing.
	 */
	boolean ownsDeviceBySN(String deviceSerialNumber);

	boolean unbindDeviceBySN(String deviceSerialNumber);

	void bindDeviceBySN(String serialNumber);

	void postExecutionChecking(String className);

	void setAppiumStMode();

	void setCapabilities(Map<String, Object> caps);

	/**
	 * Locks a device by an int reservation id rather than by name or serial number.
	 */
	Map<String, ?> lockPreReservedDevice(int reservedItemId);

	String createNewManagerTest();


}
