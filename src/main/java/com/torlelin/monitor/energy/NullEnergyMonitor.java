/*
 * No-op EnergyMonitor for unsupported device types. Listener, start and stop calls are ignored, so
 * nothing is scheduled through them, and the poll interval is zero.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;

final class NullEnergyMonitor extends EnergyMonitor {
    NullEnergyMonitor(String serialNumber) {
        super(serialNumber);
    }

    @Override
    public void startMonitoring(String bundleId) {

    }

    @Override
    public void stopMonitoring(String bundleId) {

    }

    @Override
    protected int getPollIntervalMillis() {
        return 0;
    }

    @Override
    public void addListener(String appId, ResultCallback<Sample> sampleResultCallback) {

    }

    @Override
    public void removeListener(String appId, ResultCallback<Sample> sampleResultCallback) {

    }

    @Override
    protected void startDeviceMonitoring(String bundleId) {

    }

    @Override
    protected Runnable createPollingTask(String bundleId, Set<ResultCallback<Sample>> listeners) {
        // Reached only through startPolling, which this class's addListener and startMonitoring
        // never call; a direct startPolling call therefore fails with an exception.
        throw new InternalException(null, "Can't create a monitoring thread for Null monitor.", InternalException.INTERNAL_ERROR);
    }

    @Override
    protected void stopDeviceMonitoring(String bundleId) {

    }
}
