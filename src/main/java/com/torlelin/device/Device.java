/*
 * Declares what the program requires of a connected device on top of DeviceDriver: connection
 * lifecycle and status, screen and element lookup, properties and features, audio, logging and
 * locking. Only supportsArchitectures and writeLog have bodies, and implementing classes supply
 * every other member. In this document, DeviceListBuilder and DeviceInfoFactory read devices
 * through getStatus, getDeviceInfo, getDeviceCategory, getControlObject, isAudioSupported and
 * setAutoRefresh when they build the device-list XML.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.locator.ElementQuery;
import com.torlelin.imagestudio.DialogCloser;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.Pair;

public interface Device extends DeviceDriver {

	/**
	 * Its toString becomes the category attribute of local managed devices in
	 * DeviceListBuilder.addDevice.
	 */
	public DeviceCategory getDeviceCategory();

	public boolean isOnline();

	public void close();

	public void clearState();

	public DeviceOpenProgress getConnectionInfo();

	/**
	 * The serial number in the result is the key DeviceListBuilder uses to list a device only once
	 * and to match managed devices against cloud records.
	 */
	public DeviceInfo getDeviceInfo();

	public double getCpuLoad();

	public ControlWindow getScreenState();

	public String getModelName();

	public void setDeviceStatus(DeviceStatus status);

	public boolean isAllowed(String deviceFeature);

	public boolean isBlocked(String deviceFeature);

	public boolean applyProperty(Object property, boolean isSerial);

	/**
	 * DeviceListBuilder.addAgentDevices drops devices reporting Offline. For devices reporting
	 * Unreserved it records the serial, so the raw local lists skip them too.
	 */
	public DeviceStatus getStatus();

	public boolean isWindowVisible();

	public void disconnect();

	public boolean isLandscape();

	public boolean checkConnection() throws Exception;

	public boolean isLocked();

	public void reconnect();

	public void prepare();

	public String getFullName();

	public InputListener getTrace();

	public boolean sendKey(KeyEvent keyEvent);

	public Object findElementAt(Point point, DumpNode dumpNode);

	public boolean isIdle();

	public int getMaxStringSize();

	public Object getElementAtPoint(Point point);

	public List<Object> listElements(boolean includeInfo, ProgressMonitor2 monitor2);

	public int getIndex();

	public void setTimeout(long milli);

	public long getUptime();

	public void setAudioSupported(boolean audioSupported);

	public boolean isReserved();

	/**
	 * DeviceListBuilder.addDevice writes the boolean returned by setAutoRefresh(false) into the
	 * reservedtoyou attribute of remote devices.
	 */
	public boolean setAutoRefresh(boolean b);

	public void clearCache();

	public boolean isBusy2();

	public void setDebugMode(boolean b);

	public boolean isSecured();

	public String getLog();

	public String getDeviceProperty(String propertyName);

	public boolean isSupported();

	public void setMuted(boolean b);

	public boolean isAvailable();

	public void setPropertyValue(String key, String value);

	public void refresh();

	public boolean isTablet();

	public boolean isEmulated();

	public InetAddress getWifiAddress();

	public boolean isRotated();

	public boolean isStreaming();

	public boolean hasFeature(String feature);

	public Object getNativeHandle();

	public String describeModel(ProjectProperty property);

	public boolean isRunning();

	public void flushLogs();

	/**
	 * Becomes the audio attribute of a managed device's list entry; raw Android, iOS and Windows
	 * Phone entries get false instead.
	 */
	public boolean isAudioSupported();

	public int indexOfProperty(ProjectProperty property);

	public Object getSession();

	public boolean isSameDeviceInfo(HardwareKey other);

	public boolean isCompatibleWith(HardwareKey key);

	public boolean canUse(HardwareKey key);

	public void setConnectionInfo(DeviceOpenProgress connectionInfo);

	public Pair<LicenseFeature, String> getLicenseInfo();

	public void reboot();

	public int getDisplayCount();

	public void setDialogCloser(DialogCloser dialogCloser);

	public Lock getLock();

	public DumpNode getDumpFile();

	public int getChromeLoadTimeout();

	public int getCaptureQuality();

	public int getEffectiveQuality();

	public int getOrientation();

	public void setHidden(boolean b);

	public void setLocked(boolean b);

	public void startAudioPlay(String audioFilePath);

	public boolean isLocal();

	public boolean isEnabled();

	public void stopAudioPlay();

	public void setChromeLoadTimeout(int timeout);

	public void setMaxStringSize(int maxStringSize);

	public boolean isActive();

	public void startAudioRecording(String audioFilePath);

	public String getNotes();

	public void setNotes(String notes);

	public void setAlias(String appName);

	public DumpNode getRange(long time, long dur);

	public JavaScriptUtils captureScreen(Object object, DumpNode dumpNode, int flags);

	public boolean isRegionVisible(Rectangle rectangle, ElementQuery elementQuery, boolean flag);

	public ActivityInfo findByName(String name, boolean wait);

	public ActivityInfo findByNameWithTimeout(String name, boolean wait, long timeout);

	@Override
	public boolean isEnabledFor(String propertyName, boolean enable);

	@Override
	public DeviceType getDeviceType();

	/**
	 * The default answers true for any set, empty or null included, because the argument is never
	 * read; an implementation overrides it to restrict support.
	 */
	public default boolean supportsArchitectures(Set<Architecture> architecture) {
		return true;
	}

	public void applyAuthResponse(MockAuthenticationResponse response, int index);

	@Override
	public void invoke(String commandName, ArgumentMap inputMap);

	public void resetState();

	public WebElementMapper getDeviceSettings();

	public boolean supportsFeature(DevicePermission devicePermission);

	/**
	 * For a DeviceController, DeviceInfoFactory.getLocalDeviceInfo casts a non-null result to
	 * AndroidDevice to read its build properties.
	 */
	public Object getControlObject();

	public String getAgentVersion();

	public boolean isSuspended();

	public void releaseResources();

	public void resumeDevice();

	public Date getLastActivityTime();
	
	public String stopAudioRecording();

	public void shutdownDevice();

	public boolean hideWindow();

	public int transform(ProjectProperty prop);

	public String stopMonitor();

	public boolean isChrome();

	public void setQuality(int quality);

	public int getQuality();

	public void openRecentApps();

	public boolean isAudioPlaying();

	public boolean isAudioRecording();

	public void attachListener(DialogCloser closer);

	/**
	 * Writes the device log (getLog) to the file at path; false when there is no log or it can't be written.
	 */
	public default boolean writeLog(String path) {
		String text = getLog();
		// A null log returns false before any file is touched, while an empty log still creates or
		// empties the file.
		if (text == null) {
			return false;
		}
		try {
			// Files.write with no open options creates the file or truncates an existing one and
			// writes the text as UTF-8 bytes; a missing parent directory ends in IOException.
			java.nio.file.Files.write(java.nio.file.Paths.get(path), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (java.io.IOException e) {
			// Only IOException becomes false; an invalid path string rejected by Paths.get, or a
			// null path, throws a runtime exception to the caller.
			return false;
		}
	}
}
