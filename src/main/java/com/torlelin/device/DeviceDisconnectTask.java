/*
 * Handles a disconnect event by wrapping the device and notifying every Android listener through
 * the manager instance; any Throwable is logged and swallowed.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceImpl;

import org.python.jline.internal.Log;

class DeviceDisconnectTask implements Runnable {
    final IDevice device;
    final BridgeDeviceListener listener;

    DeviceDisconnectTask(BridgeDeviceListener listener, IDevice device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            AdbManager._log.debug("Disconnect: " + device.getSerialNumber());
            // Uses the static instance field directly, which getInstanceWithTimeout sets before it
            // registers any bridge listener.
            AdbManager.instance.notifyDeviceDisconnected(new AndroidDeviceImpl(device));
        } catch (Throwable t) {
            Log.error("Failed to set status on deviceConnected", t);
        }
    }
}
