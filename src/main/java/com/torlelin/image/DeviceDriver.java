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
 * Contract between image/automation code and one concrete device backend. Nearly every operation
 * is abstract; only performOption and applyGestures have defaults, so a driver that does not
 * override them rejects those calls at run time rather than at compile time.
 */
public abstract interface DeviceDriver
  extends ScreenProvider
{
  public abstract boolean waitForDevice(long paramLong);
  
  public abstract JComponent getScreenComponent();
  
  public abstract Rectangle getElementBounds(String paramString);
  
  public abstract boolean hasElement(String paramString);
  
  /**
   * Parameters are unnamed here, so argument order is the only contract; check an implementing
   * driver before reordering call sites.
   */
  public abstract void performGesture(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2, int paramInt3);
  
  public abstract void performSwipe(String paramString1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, int paramInt5);
  
  public abstract void performTouchSequence(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7);
  
  public abstract void tap(int paramInt1, int paramInt2);
  
  public abstract void moveTo(int paramInt1, int paramInt2);
  
  public abstract void touchUp();
  
  public abstract boolean isTouchActive();
  
  public abstract void drag(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, long paramLong);
  
  public abstract Rectangle getElementBoundsAt(String paramString, int paramInt);
  
  public abstract int getRotation();
  
  public abstract Rectangle getScreenBounds();
  
  public abstract Frame2 getDeviceScreen();
  
  public abstract void performFlick(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract ArrayList<String> getDeviceIds();
  
  public abstract void setPropertyInt(String paramString, int paramInt);
  
  public abstract String lookupValue(String paramString1, String paramString2);
  
  public abstract void openDevice();
  
  public abstract void closeDevice();
  
  public abstract boolean isActive();
  
  public abstract boolean waitFor2(long paramLong);
  
  public abstract com.torlelin.imagestudio.model.DeviceType getDeviceModel();
  
  public abstract DumpNode getDump();
  
  public abstract DumpNode dumpUi(DumpOptions paramDumpOptions);
  
  public abstract List<String> getAppList();
  
  public abstract List<String> listApps(boolean paramBoolean);
  
  public abstract WebElement findElement(String paramString1, String paramString2, int paramInt1, long paramLong, boolean paramBoolean);
  
  public abstract ImageRegion getState(boolean paramBoolean);
  
  public abstract void invoke(String paramString, ArgumentMap paramArgumentMap);
  
  /**
   * Takes two rectangles in addition to findElement's arguments; keep them in the order the
   * implementation expects, since both have the same type and a swap still compiles.
   */
  public abstract WebElement findElementInArea(String paramString1, String paramString2, int paramInt1, long paramLong, Rectangle paramRectangle1, boolean paramBoolean, Rectangle paramRectangle2);
  
  public abstract List<WebElement> findElements(String paramString1, String paramString2);
  
  public abstract void executeAction(String paramString, AgentCommands paramAgentCommands, ImageRegion paramImageState);
  
  public abstract String getSerial();
  
  public abstract String getPropertyFor(String paramString1, String paramString2);
  
  public abstract String resolveValue(String paramString1, String paramString2);
  
  public abstract boolean isEnabledFor(String paramString, boolean paramBoolean);
  
  public abstract boolean isReady();
  
  public abstract DeviceType getDeviceType();
  
  public abstract String getProperty(String paramString);
  
  public abstract void applicationClearData(String paramString);
  
  public abstract boolean applicationClose(String paramString);
  
  public abstract boolean installApplication(String paramString1, String paramString2, int paramInt);
  
  public abstract void setMonitorTestState(String paramString);
  
  public abstract String readFile(String paramString1, int paramInt, String paramString2, long paramLong);
  
  public abstract boolean waitForApp(String paramString, long paramLong);
  
  public abstract String getElementText(WebElement paramWebElement, int paramInt, String paramString, long paramLong);
  
  public abstract WebElement findElementBy(String paramString1, int paramInt, String paramString2);
  
  public abstract WebElement findElementWithDump(String paramString1, int paramInt, String paramString2, DumpNode paramDumpNode);
  
  public abstract int countMatches(String paramString1, int paramInt, String paramString2, String paramString3);
  
  public abstract int countMatchesInArea(String paramString1, int paramInt, String paramString2, String paramString3, Rectangle paramRectangle);
  
  public abstract WebElement findImageElement(String paramString1, int paramInt1, String paramString2, String paramString3, int paramInt2, boolean paramBoolean1, Rectangle paramRectangle, boolean paramBoolean2, boolean paramBoolean3);
  
  public abstract boolean checkState(String paramString, boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract String getValue2(String paramString, int paramInt, long paramLong);
  
  public abstract void typeText(String paramString1, int paramInt, String paramString2, String paramString3, String paramString4, long paramLong);
  
  public abstract boolean setFlags(boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract void clearDeviceLog();
  
  public abstract void setRedToBlue(boolean paramBoolean);
  
  public abstract void reset();
  
  public abstract String readLog(long paramLong);
  
  public abstract String[] getScreenshots(long paramLong);
  
  public abstract String[] getFiles(DumpNode paramDumpNode, int paramInt);
  
  /**
   * Default rejects the request with an InternalException marked INTERNAL_ERROR; drivers that
   * support dump-node options must override this.
   */
  public default void performOption(DumpNode paramDumpNode, int paramInt1, String paramString, int paramInt2)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.INTERNAL_ERROR);
  }
  
  public abstract void clearAllSms();
  
  public abstract void setScreenBounds(Rectangle paramRectangle);
  
  public abstract double getDistance(Point paramPoint1, Point paramPoint2, boolean paramBoolean1, boolean paramBoolean2);
  
  public abstract void tapAt(Point paramPoint, int paramInt1, int paramInt2);
  
  public abstract boolean isConnected();
  
  public abstract String getDeviceProperty2(String paramString);
  
  public abstract String getStatus(String paramString1, String paramString2);
  
  public abstract String getOsVersion();
  
  public abstract String getDeviceName2();
  
  public abstract String getBuildId();
  
  /**
   * Varargs may be empty; how extra arguments are read depends on the operation type given.
   */
  public abstract OperationResult runOperation(DumpNode paramDumpNode, ImageOperationType paramImageOperationType, String... paramVarArgs);
  
  public abstract void sleep2(long paramLong);
  
  public abstract boolean pinch(boolean paramBoolean1, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean2);
  
  public abstract void setLocation(GeoLocation paramGeoLocation);
  
  public abstract void clearLocation();
  
  public abstract void shake();
  
  public abstract int getIndex(String paramString, int paramInt, boolean paramBoolean);
  
  public abstract OperationResult performOnElement(String paramString, int paramInt1, int paramInt2, WebElement paramWebElement);
  
  public abstract List<WebElement> getAllElements();
  
  public abstract boolean isEmulator();
  
  public abstract boolean isInstalled();
  
  public abstract boolean isRooted();
  
  public abstract void setBrightness(int paramInt);
  
  public abstract void setVolume(int paramInt);
  
  public abstract void setOrientation(int paramInt);
  
  public abstract void setWifi(boolean paramBoolean);
  
  public abstract void setBattery(int paramInt);
  
  public abstract int getBatteryLevel();
  
  public abstract void setRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5);
  
  public abstract double getLatitude();
  
  public abstract double getLongitude();
  
  public abstract ActivityInfo getRecorder();
  
  public abstract void simulateCapture(String paramString)
    throws FileNotFoundException;
  
  public abstract LocatorConverter createCapture(LanguageProperties paramLanguageProperties);
  
  /**
   * Default rejects gestures with USER_INPUT_ERROR, unlike performOption, so callers see an
   * unsupported gesture list as a user input problem rather than an internal fault.
   */
  public default void applyGestures(List<GestureEvent> paramList)
  {
    throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
  }
  
  public abstract boolean isBusy();
  
  /**
   * Ten positional arguments, eight of them strings; a transposed argument still compiles, so
   * match call sites against the implementing driver.
   */
  public abstract void configure(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, boolean paramBoolean, long paramLong);
  
  public abstract void setOption(String paramString, Boolean paramBoolean);
  
  public abstract boolean isSupported(String paramString);
  
  public abstract String getCurrentBrowserTabId();
  
  public abstract List<String> getBrowserTabs();
  
  public abstract boolean hasFeature(String paramString);

  /** Agent-side capabilities; a driver without them answers false and the agent falls back to image work. */
  public default boolean isNativeClick() { return false; }

  public default boolean isNativeClickOnWeb() { return false; }

  public default boolean isElementClickSupported() { return false; }

  public default boolean isNativeDumpSupported() { return false; }

  public default boolean isFeatureEnabled(long feature) { return false; }

  public default boolean hasTextInput() { return true; }

  public default boolean hideWindow() { return false; }

  /** Marks on the device reflection; a driver without one draws nothing. */
  public default void markFoundArea(Rectangle area) {}

  public default void markPinch(Point start, Point end, boolean show, boolean zoomIn) {}

  public default void showDrag(Point start, Point end, boolean show, boolean keep) {}

  public default void showGesture(Point start, Point end, boolean show, boolean keep) {}

  /** A device button by its name (Home, Back, Landscape...): the press that devices implement as hasElement. */
  public default boolean performDeviceAction(String name) { return hasElement(name); }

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
