/*
 * Handles a connect event: starts the unauthorized check on its own thread, notifies the Android
 * listeners with the bridge address, then triggers the throttled hub port forwarding.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceImpl;

import org.python.jline.internal.Log;

class DeviceConnectTask implements Runnable {
    final IDevice device;
    final BridgeDeviceListener listener;

    DeviceConnectTask(BridgeDeviceListener listener, IDevice device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            AdbManager._log.debug("Connect: " + device.getSerialNumber() + " online: " + device.isOnline());
            new BridgeInitThread(this, "Init ADB Bridge", device).start();

            AdbManager.instance.notifyDeviceConnected(new AndroidDeviceImpl(device), listener.address);
            AdbManager.getInstance().forwardAdbPorts(-1);

        } catch (Throwable t) {
            // Any Throwable is logged here rather than reaching the executor.
            Log.error("Failed to set status on deviceConnected", t);
        }

    }
}
