/*
 * Implements AppiumDriverApi by forwarding each call to the one Controller given at construction.
 * Arguments go in the same order, and the controller's result object comes back itself, with no
 * checks, retries or conversion of its own. Only a few methods do anything beyond that:
 * swipeWhileNotFound unboxes one argument, and two interface methods are met through public
 * helpers the interface does not declare. AbstractCommandExecutor creates one adapter per
 * executor, so all commands built by that executor share this controller.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.RpcHidden;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerAdapter implements AppiumDriverApi {

	/**
	 * Set once by the constructor and not reassigned in this class. Every method below calls
	 * through it, so a null controller makes each call throw NullPointerException.
	 */
	private Controller controller;

	public ControllerAdapter(Controller controller) {
		this.controller = controller;
	}

	@Override public Map<String, ?> getNVProfiles() {
		return controller.getNVProfiles();
	}

	@Override public Map<String, ?> setNetworkConnection(String connectionName, boolean enable) {
		return controller.setNetworkConnection(connectionName, enable);
	}

	@Override public Map<String, ?> shake() {
		return controller.shake();
	}


	@Override
	public Map<String, ?> setLocation(String latitude, String longitude) {
		return controller.setLocation(latitude, longitude);
	}

	@Override
	public Map<String, ?> setProjectBaseDirectory(String path) {
		return controller.setProjectBaseDirectory(path);
	}

	@Override
	public Map<String, ?> capture(String type) {
		return controller.capture(type);
	}

	@Override
	public Map<String, ?> deviceAction(String action) {
		return controller.deviceAction(action);
	}

	@Override
	public Map<String, ?> getNetworkConnection(String type) {
		return controller.getNetworkConnection(type);
	}

	@Override
	public Map<String, ?> sendText(String text) {
		return controller.sendText(text);
	}

	@Override
	public List<String> findElements(BaseStrategy strategy, String xpath, String imagePath, String index) {
		return controller.findElements(strategy, xpath, imagePath, index);
	}

	/**
	 * The only method here marked RpcHidden, and the only one returning a CacheEntry instead of a
	 * map; the element key is passed straight through.
	 */
	@Override
	@RpcHidden
	public CacheEntry getElementDataFromAppiumId(String elementKey) {
		return controller.getElementDataFromAppiumId(elementKey);
	}

	/**
	 * The tab methods return Map<?, Object>, matching the interface, unlike the Map<String, ?> of
	 * most other methods.
	 */
	@Override
	public Map<?, Object> getCurrentBrowserTabId() {
		return controller.getCurrentBrowserTabId();
	}

	@Override
	public Map<?, Object> getBrowserTabIdList() {
		return controller.getBrowserTabIdList();
	}

	@Override
	public Map<?, Object> switchToBrowserTab(final String tabId) {
		return controller.switchToBrowserTab(tabId);
	}

	/**
	 * Coordinate overload of click: the target is named by element and elementType, and x and y
	 * are forwarded as given.
	 */
	@Override
	public Map<String, ?> click(String element, String elementType, int x, int y) {
		return controller.click(element, elementType, x, y);
	}

	/**
	 * Told apart from the other click only by parameter types: here index is a String and
	 * elementType an int.
	 */
	@Override
	public Map<String, ?> click(String lable, String index, int elementType, int param, int period, int occurrence){
		return controller.click(lable, index, elementType, param, period, occurrence);
	}

	@Override
	public Map<String, ?> elementSendText(String element, String elementType, int index, String text) {
		return controller.elementSendText(element, elementType, index, text);
	}

	@Override
	public Map<String, ?> elementGetText(String element, String elementType, int index) {
		return controller.elementGetText(element, elementType, index);
	}

	@Override
	public Map<String, ?> hybridRunJavascript(String extractedBody, int autowait, String keepContext) {
		return controller.hybridRunJavascript(extractedBody, autowait, keepContext);
	}

	@Override
	public Map<String, ?> elementGetProperty(String element, String elementType, int index, String key) {
		return controller.elementGetProperty(element, elementType, index, key);
	}

	/**
	 * endingPointY comes before endingPointX in both the interface and the controller call, so a
	 * caller that swaps them gets swapped coordinates.
	 */
	@Override
	public Map<String, ?> swipe(String startingPoint, int endingPointY, int endingPointX) {
		return controller.swipe(startingPoint, endingPointY, endingPointX);
	}

	@Override
	public Map<String, ?> run(String command) {
		return controller.run(command);
	}

	@Override
	public Map<String, ?> setNetworkConditions(String latency, int throughput) {
		return controller.setNetworkConditions(latency, throughput);
	}

	@Override
	public Map<String, ?> drag(String startElement, String endElement, int speedX, int speedY, int duration) {
		return controller.drag(startElement, endElement, speedX, speedY, duration);
	}

	@Override
	public Map<String, ?> setProperty(String key, String value) {
		return controller.setProperty(key, value);
	}

	/**
	 * millisecond is forwarded without a bounds check, so zero or negative values reach the
	 * controller unchanged.
	 */
	@Override
	public Map<String, ?> sleep(int millisecond) {
		return controller.sleep(millisecond);
	}

	@Override
	public Map<String, ?> releaseClient() {
		return controller.releaseClient();
	}

	/**
	 * Not declared by AppiumDriverApi, and it returns a HashMap. Callers typed against the
	 * interface reach it only through setDefaultTimeout2.
	 */
	public HashMap<String, ?> setDefaultTimeout(int timeout) {
		return controller.setDefaultTimeout(timeout);
	}

	@Override
	public Map<String, ?> setReporter(String reportLevel, String folder, String testName) {
		return controller.setReporter(reportLevel, folder, testName);
	}

	@Override
	public Map<String, ?> setShowReport(boolean show) {
		return controller.setShowReport(show);
	}

	@Override
	public Map<String, ?> setShowPassImageInReport(boolean show) {
		return controller.setShowPassImageInReport(show);
	}

	/**
	 * disableSensor and reinstall are both plain booleans forwarded in declared order, so the
	 * compiler cannot catch them being swapped.
	 */
	@Override
	public Map<String, ?> install(String path, boolean disableSensor, boolean reinstall) {
		return controller.install(path, disableSensor, reinstall);
	}

	@Override
	public Map<String, ?> applicationClearData(String application) {
		return controller.applicationClearData(application);
	}

	@Override
	public Map<String, ?> applicationClose(String application) {
		return controller.applicationClose(application);
	}

	@Override
	public Map<String, ?> uninstall(String application) {
		return controller.uninstall(application);
	}

	@Override
	public Map<String, ?> getProperty(String property) {
		return controller.getProperty(property);
	}

	@Override
	public Map<String, ?> getDeviceProperty(String property) {
		return controller.getDeviceProperty(property);
	}

	@Override
	public Map<String, ?> launch(String application, boolean instrument, boolean waitForLaunch) {
		return controller.launch(application, instrument, waitForLaunch);
	}

	@Override
	public Map<String, ?> getVisualDump(String withScreenshot) {
		return controller.getVisualDump(withScreenshot);
	}

	@Override
	public Map<String, ?> setSpeed(String speed) {
		return controller.setSpeed(speed);
	}

	@Override
	public Map<String, ?> closeKeyboard() {
		return controller.closeKeyboard();
	}

	/**
	 * Also outside the interface; getDevicesInformation2 exposes it to interface callers as a
	 * plain Object.
	 */
	public Map<String, ?> getDevicesInformation() {
		return controller.getDevicesInformation();
	}

	@Override
	public Map<String, ?> getInstalledApplications() {
		return controller.getInstalledApplications();
	}

	@Override
	public Map<String, ?> getCurrentApplicationName() {
		return controller.getCurrentApplicationName();
	}

	@Override
	public Map<String, ?> swipeWhileNotFound(String direction, int swipesLimit, int drag, String element, String elementType,
											 int startX, int startY, int endX, Boolean endY) {
		// endY is unboxed here, so passing null throws NullPointerException before the controller
		// is called. Every other argument passes through in order.
		return controller.swipeWhileNotFound(direction, swipesLimit, drag, element, elementType, startX, startY, endX, endY.booleanValue());
	}

	/**
	 * All ten arguments are forwarded by position. Seven of them are strings in a row, so a caller
	 * that shifts one gets no compile-time error.
	 */
	@Override
	public Map<String, ?> startActivity(String activityName, String intentAction, String intentCategory, String intentFlags, String component, String dataUri,
										String mimeType, String packageName, boolean waitForLaunch, int timeoutInSeconds) {
		return controller.startActivity(activityName, intentAction, intentCategory, intentFlags, component, dataUri, mimeType,
				packageName, waitForLaunch, timeoutInSeconds);
	}

	@Override
	public Map<String, ?> generateReport(boolean openReport) {
		return controller.generateReport(openReport);
	}

	/**
	 * type and increaseZoom are both booleans, forwarded in declared order, so swapping them still
	 * compiles.
	 */
	@Override
	public Map<String, ?> pinch(boolean type, int pointX, int pointY, int duration, boolean increaseZoom) {
		return controller.pinch(type, pointX, pointY, duration, increaseZoom);
	}

	@Override
	public Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2, int duration) {
		return controller.dragCoordinates(x1, y1, x2, y2, duration);
	}

	@Override
	public Map<String, ?> setDefaultClickDownTime(int time) {
		return controller.setDefaultClickDownTime(time);
	}

	@Override
	public Map<String, ?> clickCoordinate(int x,int y, int times) {
		return controller.clickCoordinate(x, y, times);
	}

	@Override
	public Map<String, ?> touchDownCoordinate(int x, int y) {
		return controller.touchDownCoordinate(x, y);
	}

	@Override
	public Map<String, ?> touchMoveCoordinate(int x, int y) {
		return controller.touchMoveCoordinate(x, y);
	}

	@Override
	public Map<String, ?> touchUp() {
		return controller.touchUp();
	}

	/**
	 * The multi-touch methods carry a finger argument, forwarded as is, while the single-touch
	 * methods above take none.
	 */
	@Override
	public Map<String, ?> multiTouchDownCoordinate(int x, int y, int finger) {
		return controller.multiTouchDownCoordinate(x, y, finger);
	}

	@Override
	public Map<String, ?> multiTouchMoveCoordinate(int x, int y, int finger) {
		return controller.multiTouchMoveCoordinate(x, y, finger);
	}

	@Override
	public Map<String, ?> multiTouchUp(int finger) {
		return controller.multiTouchUp(finger);
	}

	@Override
	public Map setDefaultTimeout2(int timeout) {
		return setDefaultTimeout(timeout);
	}

	@Override
	public Object getDevicesInformation2() {
		return getDevicesInformation();
	}
}
