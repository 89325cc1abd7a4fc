/*
 * Picks the DeviceDriver for a device ID. IDs with a known mobile prefix go to
 * com.torlelin.device.DeviceManager. Anything else, null included, gets the Windows driver set
 * when the singleton is first made.
 */
package com.torlelin.image;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.agent.blackberry.BlackBerryDevice2;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class DeviceManager
{
  private static Logger _log = Logger.getLogger(DeviceManager.class);
  private static DeviceManager instance;
  private DeviceDriver device = null;
  
  private DeviceManager() {}
  
  /**
   * For example "ADB:1234" matches a prefix and is fetched or created by the device layer, while
   * "desktop" gets the default driver.
   */
  public DeviceDriver getDevice(String deviceID)
  {
    DeviceDriver result = null;
    if (deviceID == null) {
      result = device;
    } else if (isDeviceIdentifier(deviceID))
    {
      result = com.torlelin.device.DeviceManager.getInstance().getOrCreateDevice(deviceID);
    }
    else
    {
      result = device;
    }
    return result;
  }
  
  public boolean isDeviceIdentifier(String deviceID)
  {
    boolean result = false;
    if (deviceID != null)
    {
      // Lower-casing makes the match case-insensitive; the BlackBerry prefix matches only if it is
      // itself lower case.
      deviceID = deviceID.toLowerCase();
      if ((deviceID.startsWith("adb:")) || (deviceID.startsWith(BlackBerryDevice2.prefix)) || (deviceID.startsWith("ios:")) || (deviceID.startsWith("wp:")) || (deviceID.startsWith("ios_app:"))) {
        result = true;
      }
    }
    return result;
  }
  
  public ArrayList<String> listDevices(boolean enableOffLines)
  {
    Collection<? extends Device> listDevices = com.torlelin.device.DeviceManager.getInstance().getDevices();
    ArrayList<String> result = new ArrayList();
    // Output is grouped Open, Ready, Unknown, then Offline only when enableOffLines; any other
    // status is left out.
    if ((listDevices != null) && (!listDevices.isEmpty()))
    {
      for (Device device : listDevices) {
        if (device.getStatus() == DeviceStatus.Open) {
          result.add(device.getDeviceInfo().toString());
        }
      }
      for (Device device : listDevices) {
        if (device.getStatus() == DeviceStatus.Ready) {
          result.add(device.getDeviceInfo().toString());
        }
      }
      for (Device device : listDevices) {
        if (device.getStatus() == DeviceStatus.Unknown) {
          result.add(device.getDeviceInfo().toString());
        }
      }
      if (enableOffLines) {
        for (Device device : listDevices) {
          if (device.getStatus() == DeviceStatus.Offline) {
            result.add(device.getDeviceInfo().toString());
          }
        }
      }
    }
    else
    {
      for (String deviceID : device.getDeviceIds()) {
        if (!result.contains(deviceID)) {
          result.add(deviceID);
        }
      }
    }
    return result;
  }
  
  public static DeviceManager getInstance()
  {
    // The first call also sets WindowsDevice.getInstance() as the fallback driver.
    if (instance == null)
    {
      instance = new DeviceManager();
      instance.device = WindowsDevice.getInstance();
    }
    return instance;
  }
}
