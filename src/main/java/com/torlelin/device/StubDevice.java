/*
 * Gives a Device with fixed answers: queries return null, false, 0 or -1, and actions do nothing.
 * Hardware button, key, WiFi address and connection-check calls throw InternalException instead.
 * The constructor is the only code that sets state: it builds deviceInfo from the serial with type
 * UNKNOWN and calls the inherited registerVideoCore. getTrace and getScreen pass on the null
 * answers of getAgent and createScreen.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.InputListener;
import com.torlelin.licenseutil.LicenseFeature;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

// Stub device whose operations do nothing, return defaults or are unsupported.
public class StubDevice extends AbstractDevice
{
	/**
	 * The serial fills both of DeviceInfo's first two arguments, and deviceInfo is the inherited
	 * field.
	 */
	public StubDevice(String serial)
	{
		deviceInfo = new DeviceInfo(serial, serial, DeviceType.UNKNOWN);
		registerVideoCore();
	}

	@Override
	public boolean hasElement(String elementName)
	{
		return false;
	}

	/**
	 * Not marked as an override, unlike the other performSwipe, and it takes a label and a start X
	 * in place of an index.
	 */
	public void performSwipe(String elementName, String label, int direction, boolean smooth, int percent, int startX)
	{

	}

	@Override
	public void performSwipe(String elementName, int index, int direction, int percent, int forSimulatorY1, boolean smooth,
	                        int forSimulatorY2)
	{

	}

	@Override
	public void drag(int x1, int y1, int x2, int y2, int steps, long duration)
	{

	}

	/**
	 * Returns null, not an empty rectangle, so callers get no bounds to measure.
	 */
	@Override
	public Rectangle getElementBoundsAt(String byValue, int i)
	{
		return null;
	}

	/**
	 * A rotation of 0 agrees with isLandscape returning false.
	 */
	@Override
	public int getRotation()
	{
		return 0;
	}

	@Override
	public void performFlick(String byValue, int direction, int startRow, int endRow, int speed)
	{

	}

	/**
	 * Returns null rather than an empty list, so iterating the result throws NullPointerException.
	 */
	@Override
	public ArrayList<String> getDeviceIds()
	{
		return null;
	}

	@Override
	public void setPropertyInt(String propName, int propValue)
	{

	}

	@Override
	public String lookupValue(String by, String label)
	{
		return null;
	}

	@Override
	public boolean hideWindow()
	{
		return false;
	}

	/**
	 * startDevice, isReady, isConnected, isRunning and waitForDevice all return false, so any
	 * check reports the stub as not up.
	 */
	@Override
	public boolean startDevice(long timeout)
	{
		return false;
	}

	@Override
	public com.torlelin.imagestudio.model.DeviceType getDeviceModel()
	{
		return null;
	}

	@Override
	public DumpNode getDump()
	{
		return null;
	}

	@Override
	public ActivityInfo findByName(String byValue, boolean searchInContext)
	{
		return null;
	}

	@Override
	public ActivityInfo findByNameWithTimeout(String byValue, boolean searchInContext, long timeout)
	{
		return null;
	}

	@Override
	public void executeAction(String methodName, AgentCommands cmd, ImageRegion region)
	{

	}

	/**
	 * Returns null even though the constructor passed a serial into deviceInfo.
	 */
	@Override
	public String getSerial()
	{
		return null;
	}

	@Override
	public String getPropertyFor(String propName, String parameter)
	{
		return null;
	}

	@Override
	public String resolveValue(String value, String serial)
	{
		return null;
	}

	@Override
	public boolean isReady()
	{
		return false;
	}

	/**
	 * Returns null although the constructor stored DeviceType.UNKNOWN in deviceInfo, so
	 * DeviceUtils.platformName throws on it and isIosDevice returns false.
	 */
	@Override
	public DeviceType getDeviceType()
	{
		return null;
	}

	@Override
	public boolean applicationClose(String applicationName)
	{
		return false;
	}

	@Override
	public boolean installApplication(String path, String applicationName, int flags)
	{
		return false;
	}

	@Override
	public String readFile(String path, int flags, String fileName, long fileSize)
	{
		return null;
	}

	@Override
	public boolean waitForApp(String applicationName, long timeout)
	{
		return false;
	}

	@Override
	public String getElementText(WebElement element, int index, String attribute, long timeout)
	{
		return null;
	}

	@Override
	public WebElement findElementBy(String byValue, int timeout, String by)
	{
		return null;
	}

	@Override
	public void reset()
	{

	}

	@Override
	public String getLastSms(long timeout)
	{
		return null;
	}

	@Override
	public String[] getAllSms(long timeout)
	{
		return null;
	}

	@Override
	public void clearAllSms()
	{

	}

	@Override
	public boolean isConnected()
	{
		return false;
	}

	@Override
	public String getCounterValue(String propName)
	{
		return null;
	}

	@Override
	public String getStatus(String errString, String tag)
	{
		return null;
	}

	@Override
	public String getBuildId()
	{
		return null;
	}

	/**
	 * Returns null, not a failed OperationResult, so callers get no result object.
	 */
	@Override
	public OperationResult runOperation(DumpNode dump, ImageOperationType imageOperationType, String... params)
	{
		return null;
	}

	@Override
	public boolean pinch(boolean spread, int length, int inc, int dur, boolean vertical)
	{
		return false;
	}

	/**
	 * Not an override; getScreen delegates here, so screens come back null whatever the force
	 * flag.
	 */
	public DeviceFrame createScreen(boolean s)
	{
		return null;
	}

	@Override
	public Dimension getScreenSize()
	{
		return null;
	}

	@Override
	public boolean applyProperty(Object value, boolean allowMultiple)
	{
		return false;
	}

	@Override
	public String getAgentVersion()
	{
		return null;
	}

	@Override
	public boolean isRunning()
	{
		return false;
	}

	@Override
	public boolean isStreaming()
	{
		return false;
	}

	@Override
	public Date getLastActivityTime()
	{
		return null;
	}

	@Override
	public void resetState()
	{

	}

	@Override
	public void tap(int x, int y)
	{

	}

	@Override
	public void touchUp(int x, int y)
	{

	}

	@Override
	public void reconnectBrowser()
	{

	}

	@Override
	public boolean isLandscape()
	{
		return false;
	}

	@Override
	public boolean isInteractive()
	{
		return false;
	}

	@Override
	public String getDeviceScheme()
	{
		return null;
	}

	@Override
	public String getLog()
	{
		return null;
	}

	/**
	 * Not an override; it returns false and writes nothing.
	 */
	public boolean writeLog(String path)
	{
		return false;
	}

	@Override
	public InputHandler getAgent()
	{
		return null;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo()
	{
		return null;
	}

	@Override
	public List<WebElement> getAllElements()
	{
		return null;
	}

	@Override
	public OperationResult performOnElement(String text, int offset, int element, WebElement output)
	{
		return null;
	}

	@Override
	public boolean waitForDevice(long timeout)
	{
		return false;
	}

	@Override
	public boolean isInstalled()
	{
		return false;
	}

	@Override
	public DumpNode getDumpFile()
	{
		return null;
	}

	@Override
	public void clearCache()
	{

	}

	@Override
	public WebElement findElementWithDump(String name, int type, String element, DumpNode dump)
	{
		return null;
	}

	/**
	 * Unlike most members here, this throws, using OPERATION_FAILURE rather than the
	 * INTERNAL_ERROR code the button and key methods use.
	 */
	@Override
	public InetAddress getWifiAddress()
	{
		throw new InternalException(null, "Cannot retrieve the local WiFi address for this device",
				InternalException.OPERATION_FAILURE);
	}

	/**
	 * The message includes the button, so a null button prints as "null".
	 */
	public boolean clickButton(HardwareKey button)
	{
		throw new InternalException(null, "Button Click is not supported for button: " + button, InternalException.INTERNAL_ERROR);
	}

	public boolean multiClickButton(HardwareKey button)
	{
		throw new InternalException(null, "Button Multi Click is not supported for this type of device", InternalException.INTERNAL_ERROR);
	}

	public boolean longPressButton(HardwareKey button)
	{
		throw new InternalException(null, "Button Long Press is not supported for this type of device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public boolean sendKey(KeyEvent ke)
	{
		throw new InternalException(null, "Key Type is not supported for this type of device", InternalException.INTERNAL_ERROR);
	}

	/**
	 * Any code that checks the connection gets an InternalException, not a false result.
	 */
	@Override
	public boolean checkConnection()
	{
		throw new InternalException(null, "Open is not supported for this type of device", InternalException.INTERNAL_ERROR);
	}

	@Override
	public Frame2 getScreen(boolean force) {
		return createScreen(force);
	}

	@Override
	public void clearState()
	{
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	public void refresh()
	{
	}

	/**
	 * Returns -1 for every property.
	 */
	@Override
	public int indexOfProperty(com.torlelin.imagestudio.model.ProjectProperty property)
	{
		return -1;
	}

	@Override
	public boolean isSameDeviceInfo(HardwareKey other)
	{
		return false;
	}

	@Override
	public boolean isCompatibleWith(HardwareKey key)
	{
		return false;
	}

	@Override
	public boolean canUse(HardwareKey key)
	{
		return false;
	}

	/**
	 * Reports zero displays.
	 */
	@Override
	public int getDisplayCount()
	{
		return 0;
	}

	@Override
	public void setDialogCloser(com.torlelin.imagestudio.DialogCloser dialogCloser)
	{
	}

	@Override
	public boolean isLocal()
	{
		return false;
	}

	@Override
	public void performGesture(String elementName, String label, int count, boolean left, int what, int howMuch)
	{
	}

	@Override
	public String getDeviceName2()
	{
		return null;
	}

	@Override
	public void setBrightness(int brightness)
	{
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	/**
	 * getAgent returns null here, so the trace is null too.
	 */
	@Override
	public InputListener getTrace()
	{
		return getAgent();
	}
}
