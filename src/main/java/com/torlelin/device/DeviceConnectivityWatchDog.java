package com.torlelin.device;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ThreadWaits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Periodically checks the adb connection state of the local Android devices
 * and updates their status: a device missing from the adb list becomes
 * "offline", an "offline" adb entry becomes "error", an "unauthorized" adb
 * entry becomes "unauthorized" and a "device" adb entry becomes "ready"
 * (unless the device is open). When every checked device reports an adb
 * error, the adb server is killed.
 */
class DeviceConnectivityWatchDog extends Thread {
  private static Logger _log = Logger
      .getLogger(DeviceConnectivityWatchDog.class.getName());

  private volatile boolean stop = false;
  private int errorCount = 0;
  private int deviceCount = 0;

  public DeviceConnectivityWatchDog() {
    super("Devices Connectivity Watch Dog");
    setDaemon(true);
  }

  @Override
  public void run() {
    while (true) {
      try {
        checkDevices();
      } catch (Exception e) {
        _log.error("CheckDevices Thread Failure.", e);
      }
      // The stop flag is read only after the sleep, so stopping can take up to 10 seconds.
      ThreadWaits.sleep(10000L);

      if (stop)
        break;
    }
  }

  private void checkDevices() throws IOException {
    if(AdbManager.getInstance().isLocalBridgeDisabled()) {
      return;
    }
    Set<DeviceType> typeSet = new HashSet<DeviceType>();
    typeSet.add(DeviceType.ANDROID);
    HashMap<String, String> adbDevices = AdbManager.getInstance()
        .listAdbDevices();
    // A null list means adb could not be queried; statuses are left unchanged rather than marking
    // every device offline.
    if (adbDevices == null)
      return;

    // Counters are reset on every pass so the kill decision reflects only this round of checks.
    errorCount = 0;
    deviceCount = 0;
    for (Device device : DeviceManager.getInstance().getDevicesByType(typeSet))
      checkAndroidDevice((DeviceController) device, adbDevices);
    // The adb server is restarted only when at least one device is in error and no checked device
    // is healthy; with no local devices errorCount stays 0 and nothing is killed.
    if (errorCount > 0 && errorCount >= deviceCount)
      killAdbServer();

  }

  @SneakyThrows
  protected static void killAdbServer() {
    _log.warn("adb kill server");
    // On macOS the arguments go as a list; elsewhere they go as an array, so the adb path is kept
    // whole even when it contains spaces.
    if (Platform2.isOsx()) {
      new ProcessBuilder(AppConfiguration.getInstance().getAdbPath(), "kill-server").directory(null).start();
    } else {
      Runtime.getRuntime().exec(new String[] {AppConfiguration.getInstance().getAdbPath(), "kill-server"});
    }
  }

  /**
   * Only serials starting with "localhost" are queried over adb; any other serial, a failed read
   * or an empty output stream returns the given serial unchanged.
   */
  protected static String getDeviceSerialNumber(String deviceSerial) {
    Process process = null;
    String serialNumber = null;
    try {
      if (deviceSerial != null && deviceSerial.toLowerCase().startsWith("localhost")) {
        InputStream it = null;
        if (Platform2.isOsx()) {
          process = new ProcessBuilder(AppConfiguration.getInstance().getAdbPath(),
              "-s", deviceSerial, "shell", "getprop", "ro.serialno").directory(null).start();
        } else {
          process = Runtime.getRuntime().exec(new String[] {AppConfiguration.getInstance().getAdbPath(),
              "-s", deviceSerial, "shell", "getprop", "ro.serialno"});
        }
        it = process.getInputStream();
        serialNumber = new BufferedReader(new InputStreamReader(it)).readLine();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return serialNumber == null ? deviceSerial : serialNumber;
  }

  private void checkAndroidDevice(DeviceController device,
      Map<String, String> adbDevices) {
    if (!device.getDeviceInfo().isRemote()) {
      try {
        String serialNum = device.getDeviceInfo().getSerialNumber();
        deviceCount++;

        // The match is a substring test on the map's text form, so a serial contained in another
        // serial or state string counts as present.
        if (adbDevices.entrySet().isEmpty()
            || !adbDevices.entrySet().toString().contains(serialNum)
            ) {
          device.setDeviceStatus(DeviceStatus.Offline);
        }

        // Each matching entry overwrites the status set above; an unknown adb state leaves the
        // status from the previous pass.
        for (Map.Entry<String, String> entry : adbDevices.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          // adb lists a device as "unauthorized" until the user allows
          // the computer to access it
          if (key.equals(serialNum) && value.equals("unauthorized")) {
            device.setDeviceStatus(DeviceStatus.Unauthorized);
          } else if (key.equals(serialNum)
              && value.equalsIgnoreCase("offline")) {
            errorCount++;
            // adb lists the device as "offline"
            device.setDeviceStatus(DeviceStatus.Error);
          } else if (!device.getStatus().equals(DeviceStatus.Open)
              && key.equals(serialNum) && value.equals("device")) {
            device.setDeviceStatus(DeviceStatus.Ready);
          }
        }

      } catch (Exception e) {
        _log.warn("checkAndroidDevice Exception", e);
      }
    }
  }
}
