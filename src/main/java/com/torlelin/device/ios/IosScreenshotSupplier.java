/*
 * Keeps one running screenshot supplier per device. getInstance returns the registered supplier
 * while it is running, or registers a fresh one and connects it. Connecting parses the device's
 * remote agent as host and port, then starts the base supplier with one IosScreenConnection in all
 * three roles. That connection's pushImage feeds the listener stored here.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

public class IosScreenshotSupplier extends ValeriaScreenshotSupplier2 implements ImageReader2 {
    /**
     * Guarded by the class lock, which IosScreenConnection.flush also takes when a device is
     * removed.
     */
    static final Map<DeviceInfo, IosScreenshotSupplier> instances = new HashMap<>();
    ScreenListener listener;

    public static IosScreenshotSupplier getInstance(DeviceInfo deviceInfo, Dimension dim) {
        IosScreenshotSupplier instance;
        synchronized (IosScreenshotSupplier.class) {
            instance = instances.get(deviceInfo);
            if (instance != null && instance.isRunning()) {
                return instance;
            }
            instance = new IosScreenshotSupplier();
            instances.put(deviceInfo, instance);
        }
        // Connecting happens outside the class lock, after the new instance is already registered.
        instance.connect(deviceInfo, dim);
        return instance;
    }

    private IosScreenshotSupplier() {
    }

    @Override
    public void setImageQuality(int quality) {
        log.warn("setImageQuality method not implemented");
    }

    private synchronized void connect(DeviceInfo deviceInfo, Dimension dim) {
        final IosScreenConnection connection = new IosScreenConnection(this, deviceInfo);
        try {
            log.debug("Initializing ValeriaScreenshotSupplierNew for device " + deviceInfo.getSerialNumber());
            connection.started();

            String remoteAgent = deviceInfo.getRemoteAgent();
            // Expects host:port, so "host:5555" gives host "host" and port 5555. A value without a
            // colon or with a non-numeric port throws, and the catch below turns that into a
            // RuntimeException.
            String[] agents = remoteAgent.split(":");
            this.remotePort = Integer.parseInt(agents[1]);
            this.host = agents[0];
            super.start(connection, connection, connection, dim);
            connection.finished();
            log.debug("Finished initializing ValeriaScreenshotSupplierNew for device " + deviceInfo.getSerialNumber());
        } catch (Exception e) {
            connection.error(e);
            log.error("Could not connect to device on " + deviceInfo.getRemoteAgent(), e);
            throw new RuntimeException("Could not create connection to device screen");
        }
    }

    @Override
    public synchronized void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRunning() {
        // Running means the base supplier reports itself alive.
        return this.isAlive();
    }
}
