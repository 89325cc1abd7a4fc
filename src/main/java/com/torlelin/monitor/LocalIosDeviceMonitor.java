/*
 * iOS handler for locally attached devices: starting begins resource collection on the device's
 * IosDeviceManager and launches one poller thread that feeds samples to the listener. Stopping
 * sets the stop flag so the poller exits, then ends collection. App info comes from
 * IosAppRegistry.
 */
package com.torlelin.monitor;

import com.torlelin.device.ObjectConsumer;
import com.torlelin.device.ios.IosAppRegistry;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.device.ios.SimulatorApp;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Used to get device monitoring events from local device instances (for iOS)
 */
public class LocalIosDeviceMonitor extends AbstractIosDeviceMonitor {

    /***************  Fields ***************/

    static final Logger _log = Logger.getLogger(LocalIosDeviceMonitor.class);
    Thread pollerThread = null;


    /**************  Constructor ***************/

    public LocalIosDeviceMonitor(String deviceId, ObjectConsumer monitorListener, AtomicLong pollingInterval) {
        super(deviceId, monitorListener, pollingInterval);
    }


    /***************  APIs ***************/

    @Override
    public void startMonitoring() {
        // Locks on the device id string, as the poller does when clearing pollerThread; if a
        // poller still exists, only the stop flag is cleared and that poller keeps running.
        synchronized (deviceId) {
            super.startMonitoring();
            if (pollerThread != null) {
                return;
            }
        }
        IosDeviceManager deviceManager = IosDeviceManager.forDevice(deviceId);
        if (deviceManager == null) {
            _log.debug("Failed to start iOS resource usage collection. could not get instrumentsConnectionWrapper");
        } else {
            try {
                deviceManager.startCollection();
            } catch (Exception e) {
                _log.debug("Failed to start iOS resource usage collection", e);
            }
        }

        // A failed collection start is only logged, since the poller calls startCollection on each
        // pass while the device is not collecting.
        pollerThread = new LocalIosPollerThread(this, "LocalIosDeviceMonitorHandler for device " + deviceId);
        pollerThread.start();
    }

    @Override
    public void stopMonitoring() {
        synchronized (deviceId) {
            super.stopMonitoring();
        }
        try {
            // A missing manager throws inside the try and is only logged.
            IosDeviceManager.forDevice(deviceId).stopCollection();
        } catch (Exception e) {
            _log.debug("Failed to stop iOS resource usage collection", e);
        }
    }

    @Override
    public void close() {
        stopMonitoring();
    }

    @Override
    protected Map<String, SimulatorApp> getAppInfoMap(String deviceId) {
        return IosAppRegistry.getApps(deviceId);
    }
}
