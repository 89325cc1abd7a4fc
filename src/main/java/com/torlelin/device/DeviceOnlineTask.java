/*
 * Handles a device-change event by sending a connect notice once the device is online and reports
 * its Android release property; otherwise it only logs.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceImpl;

import org.python.jline.internal.Log;

class DeviceOnlineTask implements Runnable {
    final IDevice device;
    final BridgeDeviceListener listener;

    DeviceOnlineTask(BridgeDeviceListener listener, IDevice device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            if (device == null) {
                return;
            }

            // Without the release property nothing is sent, and each qualifying change sends
            // another connect notice for the same device.
            if (device.isOnline() && device.getProperty("ro.build.version.release") != null) {
                AdbManager.instance.notifyDeviceConnected(new AndroidDeviceImpl(device), listener.address);
            }
            AdbManager._log.debug("Change: " + device.getSerialNumber() + " online: " + device.isOnline());
        } catch (Throwable t) {
            Log.error("Failed to set status on deviceConnected", t);
        }
    }
}
