/*
 * Android handler: parsing goes to AndroidSampleParser, and monitoring is tied to the device's
 * screen frames. Starting looks up the device by serial and registers a frame listener under a
 * name built from the device id; stopping removes that listener, and close just stops.
 */
package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ScreenListenerRegistry;

import org.apache.log4j.Logger;

/**
 * Used to trigger and parse Android device monitoring events
 */
class AndroidDeviceMonitor extends AbstractDeviceMonitor {

    private static final Logger _log = Logger.getLogger(AndroidDeviceMonitor.class);
    private FrameListener listener = null;

    public AndroidDeviceMonitor(String deviceId) {
        super(deviceId);
    }


    @Override
    public DeviceMonitorSample parseSample(Object rawSample) {
        return AndroidSampleParser.fromRawSample(rawSample);
    }

    @Override
    public void startMonitoring() {
        super.startMonitoring();

        // For an unknown serial the stop flag is still cleared but no listener is registered, so
        // stopMonitoring finds nothing to remove.
        Device device = DeviceManager.getInstance().getDeviceBySerial(deviceId);
        if (device == null) {
            _log.error("Unable to find device: " + deviceId);
            return;
        }
        this.listener = new AndroidMonitorListener(this);
        ScreenListenerRegistry.INSTANCE.addListener(device, "AndroidDeviceMonitorHandler:" + deviceId, this.listener);
    }

    @Override
    public void stopMonitoring() {
        super.stopMonitoring();
        if (this.listener != null) {
            Device device = DeviceManager.getInstance().getDeviceBySerial(deviceId);
            ScreenListenerRegistry.INSTANCE.removeListener(device, this.listener);
        }
    }

    @Override
    public void close() {
        stopMonitoring();
    }
}
