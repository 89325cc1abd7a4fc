/*
 * Runs the unauthorized-device check for a connected device on its own thread, so the adb devices
 * call does not hold up the executor.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;

class BridgeInitThread extends Thread {

    final DeviceConnectTask task;
    final IDevice device;

    BridgeInitThread(final DeviceConnectTask task, final String name, final IDevice device){
        super(name);
        this.task = task;
        this.device = device;
    }

    @Override
    public void run() {
        task.listener.checkUnauthorizedDevice(device);
    }

}
