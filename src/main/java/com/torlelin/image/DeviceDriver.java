/*
 * Declares what the tool needs from a device driver: screen and element lookup, taps, swipes and
 * gestures, app and file handling, SMS, location and hardware settings. Most methods are abstract,
 * so every driver implements them. The default methods do one of four things: throw an
 * InternalException saying the option is not supported, answer a fixed capability value, draw
 * nothing, or forward a device button press to hasElement. DeviceManager hands out drivers of this
 * type and reads their IDs through getDeviceIds.
 */
package com.torlelin.image;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.generic.events.GestureEvent;
import com.torlelin.image.locator.LocatorConverter;
import com.torlelin.utils.GeoLocation;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.openqa.selenium.WebElement;

/**
 * Every driver is also a ScreenProvider, so code that takes one can be given a driver.
 */
public abstract interface DeviceDriver
  extends ScreenProvider
{
  public abstract boolean waitForDevice(long timeout);
  
  public abstract JComponent getScreenComponent();
  
  public abstract Rectangle getElementBounds(String element);
  
  public abstract boolean hasElement(String name);
  
  /**
   * Sends keys (text or key names such as {HOME}) to the application; with focusWindow the driver
   * brings the window to focus itself.
   */
  public abstract void performGesture(String keys, String appTitle, int windowId, boolean focusWindow, int keySendDelay, int keyToKeyDelay);
  
  /**
   * The parameters are an element name with an index plus a click count, a right-button flag and a
   * hold time, not a start and end point.
   */
  public abstract void performSwipe(String element, int index, int x, int y, int clickCount, boolean rightButton, int holdTime);
  
  public abstract void performTouchSequence(int x, int y, int pressDuration, int touchForce, int dx, int dy, int pauseBetween);
  
  public abstract void tap(int x, int y);
  
  /**
   * moveTo and touchUp carry no press state in their parameters, so any touch in progress between
   * calls must be held by the driver itself, and isTouchActive reports on it.
   */
  public abstract void moveTo(int x, int y);
  
  public abstract void touchUp();
  
  public abstract boolean isTouchActive();
  
  /**
   * startDelay is an int while duration is a long; neither unit is fixed by this interface.
   */
  public abstract void drag(int startDelay, int fromX, int fromY, int toX, int toY, long duration);
  
  /**
   * Indexed form of getElementBounds, for when a name matches more than one element.
   */
  public abstract Rectangle getElementBoundsAt(String element, int index);
  
  public abstract int getRotation();
  
  public abstract Rectangle getScreenBounds();
  
  public abstract Frame2 getDeviceScreen();
  
  /**
   * Takes a window name; the default-throwing flick further down takes a step count instead.
   */
  public abstract void performFlick(String windowName, int fromX, int fromY, int toX, int toY);
  
  /**
   * DeviceManager.listDevices falls back to these IDs when the device layer reports no devices,
   * and drops duplicates as it copies them.
   */
  public abstract ArrayList<String> getDeviceIds();
  
  public abstract void setPropertyInt(String propertyName, int value);
  
  public abstract String lookupValue(String key, String defaultValue);
  
  public abstract void openDevice();
  
  public abstract void closeDevice();
  
  public abstract boolean isActive();
  
  public abstract boolean reboot(long timeoutMs);
  
  /**
   * Returns com.torlelin.imagestudio.model.DeviceType, a different type from the
   * com.torlelin.device.DeviceType returned by getDeviceType.
   */
  public abstract com.torlelin.imagestudio.model.DeviceType getDeviceModel();
  
  /**
   * DumpNode trees like this one are what findElementWithDump, getPickerValues, performOption and
   * runOperation take as input; dumpUi is the form that accepts DumpOptions.
   */
  public abstract DumpNode getDump();
  
  public abstract DumpNode dumpUi(DumpOptions options);
  
  public abstract List<String> getAppList();
  
  /**
   * The flag decides whether system packages are listed; getAppList takes no such choice.
   */
  public abstract List<String> listApps(boolean includeSystemPackages);
  
  /**
   * Returns a Selenium WebElement, the same type that getElementText, performOnElement and
   * findElements work with.
   */
  public abstract WebElement findElement(String method, String locator, int index, long timeout, boolean onlyHidden);
  
  public abstract ImageRegion getState(boolean isWatch);
  
  public abstract void invoke(String appIdentifier, ArgumentMap properties);
  
  /**
   * Besides the main area it takes a second rectangle and a flag, so an implementation can search
   * a fallback area.
   */
  public abstract WebElement findElementInArea(String method, String locator, int index, long timeout, Rectangle area, boolean fallbackAreaContainment, Rectangle fallbackArea);
  
  public abstract List<WebElement> findElements(String method, String locator);
  
  /**
   * ImageRegion is also the result type of getState, so a state read there can be passed in here.
   */
  public abstract void executeAction(String name, AgentCommands commands, ImageRegion region);
  
  public abstract String getSerial();
  
  public abstract String getPropertyFor(String paramString1, String paramString2);
  
  public abstract String resolveValue(String property, String value);
  
  public abstract boolean isEnabledFor(String appIdentifier, boolean removeData);
  
  public abstract boolean isReady();
  
  /**
   * Uses the imported com.torlelin.device.DeviceType, not the model type of getDeviceModel.
   */
  public abstract DeviceType getDeviceType();
  
  public abstract String getProperty(String property);
  
  public abstract void applicationClearData(String packageName);
  
  public abstract boolean applicationClose(String appName);
  
  public abstract boolean installApplication(String appLocation, String name, int flags);
  
  public abstract void setMonitorTestState(String state);
  
  public abstract String readFile(String locator, int index, String script, long timeout);
  
  public abstract boolean waitForApp(String locator, long timeout);
  
  public abstract String getElementText(WebElement element, int index, String script, long timeout);
  
  public abstract WebElement findElementBy(String windowName, int index, String locator);
  
  /**
   * Takes a DumpNode from the caller rather than reading the screen again, so one dump can serve
   * several lookups.
   */
  public abstract WebElement findElementWithDump(String windowName, int index, String locator, DumpNode dump);
  
  public abstract int countMatches(String windowName, int index, String xpath, String elementXpath);
  
  public abstract int countMatchesInArea(String windowName, int index, String xpath, String elementXpath, Rectangle frameRect);
  
  public abstract WebElement findImageElement(String windowName, int index, String xpath, String elementXpath, int depth, boolean isExactText, Rectangle frameRect, boolean respectFrames, boolean findAll);
  
  public abstract boolean checkState(String url, boolean changeHistory, boolean setTitle);
  
  public abstract String getPageHtml(String locator, int index, long timeout);
  
  public abstract void typeText(String type, int index, String element, String value, String text, long timeout);
  
  public abstract boolean setFlags(boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract void clearDeviceLog();
  
  public abstract void setRedToBlue(boolean redToBlue);
  
  public abstract void reset();
  
  public abstract String getLastSms(long timeout);
  
  public abstract String[] getAllSms(long count);
  
  public abstract String[] getPickerValues(DumpNode node, int pickerIndex);
  
  /**
   * Unlike the other unsupported-option defaults, this one uses the INTERNAL_ERROR code instead of
   * USER_INPUT_ERROR; the message text is the same.
   */
  public default void performOption(DumpNode element, int wheelIndex, String direction, int steps)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
  }
  
  public abstract void clearAllSms();
  
  public abstract void setScreenBounds(Rectangle bounds);
  
  /**
   * The two booleans choose whether the X and Y differences count toward the distance.
   */
  public abstract double getDistance(Point begin, Point end, boolean respectX, boolean respectY);
  
  /**
   * The buffers are separate X and Y margins around the point.
   */
  public abstract void tapAt(Point point, int xBuffer, int yBuffer);
  
  public abstract boolean isConnected();
  
  public abstract String getCounterValue(String propertyName);
  
  public abstract String getStatus(String counterName, String propertyValue);
  
  public abstract String getOsVersion();
  
  public abstract String getDeviceName2();
  
  public abstract String getBuildId();
  
  /**
   * Takes a dump node, an operation type and a variable list of string arguments, and returns an
   * OperationResult, as performOnElement also does.
   */
  public abstract OperationResult runOperation(DumpNode node, ImageOperationType type, String... args);
  
  /**
   * Takes a long in milliseconds; setPollingInterval below is a separate int method that throws
   * unless overridden.
   */
  public abstract void setMonitorPollingInterval(long millis);
  
  public abstract boolean pinch(boolean zoomIn, int x, int y, int radius, boolean horizontal);
  
  public abstract void setLocation(GeoLocation location);
  
  public abstract void clearLocation();
  
  public abstract void shake();
  
  public abstract int getIndex(String tableName, int tableIndex, boolean includeHidden);
  
  public abstract OperationResult performOnElement(String tableName, int index, int row, WebElement element);
  
  public abstract List<WebElement> getAllElements();
  
  public abstract boolean isEmulator();
  
  public abstract boolean isInstalled();
  
  public abstract boolean isRooted();
  
  public abstract void setBrightness(int brightness);
  
  public abstract void setVolume(int volume);
  
  public abstract void setOrientation(int orientation);
  
  public abstract void setWifi(boolean enabled);
  
  public abstract void setBattery(int level);
  
  public abstract int getBatteryLevel();
  
  public abstract void setRegion(int fromX, int fromY, int toX, int toY, int operationTime);
  
  public abstract double getLatitude();
  
  public abstract double getLongitude();
  
  public abstract ActivityInfo getRecorder();
  
  /**
   * The only method here that declares a checked exception, so callers must handle
   * FileNotFoundException.
   */
  public abstract void simulateCapture(String filePath)
    throws FileNotFoundException;
  
  public abstract LocatorConverter createCapture(LanguageProperties languageProperties);
  
  /**
   * Throws with USER_INPUT_ERROR unless a driver overrides it to take the list of GestureEvent
   * objects.
   */
  public default void applyGestures(List<GestureEvent> events)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }
  
  public abstract boolean isBusy();
  
  /**
   * The reinstall settings arrive as strings, while kill is a boolean and timeout a long.
   */
  public abstract void configure(String activity, String orientation, String desiredCapabilities, String reinstallApplication, String reinstallApplicationBundleId, String reinstallApplicationVersion, String applicationName, String bundleName, boolean kill, long timeout);
  
  /**
   * The value is a boxed Boolean, so a null can reach implementations.
   */
  public abstract void setOption(String option, Boolean value);
  
  public abstract boolean isSupported(String option);
  
  public abstract String getCurrentBrowserTabId();
  
  public abstract List<String> getBrowserTabs();
  
  public abstract boolean hasFeature(String feature);

  /** Agent-side capabilities; a driver without them answers false and the agent falls back to image work. */
  public default boolean isNativeClick() { return false; }

  public default boolean isNativeClickOnWeb() { return false; }

  public default boolean isElementClickSupported() { return false; }

  public default boolean isNativeDumpSupported() { return false; }

  /**
   * Takes a numeric feature and defaults to false; it is separate from the abstract
   * hasFeature(String), which every driver must implement.
   */
  public default boolean isFeatureEnabled(long feature) { return false; }

  /**
   * Unlike the capability defaults around it, this one answers true, so a driver without text
   * input must override it.
   */
  public default boolean hasTextInput() { return true; }

  public default boolean hideWindow() { return false; }

  /** Marks on the device reflection; a driver without one draws nothing. */
  public default void markFoundArea(Rectangle area) {}

  /**
   * Like markFoundArea, this and the two show methods below do nothing unless overridden, so
   * calling them is always harmless.
   */
  public default void markPinch(Point start, Point end, boolean show, boolean zoomIn) {}

  public default void showDrag(Point start, Point end, boolean show, boolean keep) {}

  public default void showGesture(Point start, Point end, boolean show, boolean keep) {}

  /** A device button by its name (Home, Back, Landscape...): the press that devices implement as hasElement. */
  public default boolean performDeviceAction(String name) { return hasElement(name); }

  /**
   * This default and the four after it throw InternalException with USER_INPUT_ERROR, so a call on
   * a driver that does not override them fails at once instead of returning false or null.
   */
  public default boolean findInList(String listLocator, String itemLocator, int index)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }

  public default void flick(int startX, int startY, int endX, int endY, int steps)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }

  public default String runCommand(String command, String commandLine)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }

  public default void setPollingInterval(int interval)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }

  public default boolean clearBrowserData(boolean cookies, boolean cache)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }
}
