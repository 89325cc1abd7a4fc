/*
 * Energy monitor for a locally attached iOS device. It looks up the app's process ID by bundle ID
 * and uses the device manager to start, poll and stop energy monitoring for that process once per
 * second. Each poll parses the manager's sample string into an IosEnergySample and delivers it to
 * every listener.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.device.ios.IosDeviceManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.IosEnergySample;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IosEnergyMonitor extends EnergyMonitor {

    public IosEnergyMonitor(String serialNumber) {
        super(serialNumber);
    }

    @Override
    protected void startDeviceMonitoring(String bundleId) {
        IosDeviceManager manager = IosDeviceManager.forDevice(getSerialNumber());
        // The process ID is looked up on each call, so start and stop target whichever process
        // currently matches the bundle ID.
        int pid = getProcessId(bundleId);
        manager.startEnergyMonitoring(pid);
    }

    @Override
    protected int getPollIntervalMillis() {
        return 1000;
    }

    @Override
    protected void stopDeviceMonitoring(String bundleId) {
        IosDeviceManager manager = IosDeviceManager.forDevice(getSerialNumber());
        int pid = getProcessId(bundleId);
        manager.stopEnergyMonitoring(pid);
    }

    @Override
    protected Runnable createPollingTask(String bundleId, Set<ResultCallback<Sample>> listeners) {
        String serialNumber = getSerialNumber();
        int pid = getProcessId(bundleId);
        // A non-positive ID is treated as the app not running, and scheduling fails before any
        // task exists.
        if (0 >= pid) {
            String errorMsg = "Failed to find process data for application - is it running? bundle ID: " + bundleId;
            _log.error(errorMsg);
            throw new InternalException(null, errorMsg, InternalException.UNKNOWN);
        }

        final int maxFailureCount = 3;
        // Counts consecutive failures, starting at 1; a delivered sample resets it. The third
        // failure in a row sends onError to listeners and rethrows, which stops further scheduled
        // runs.
        AtomicInteger failureCount = new AtomicInteger(1);
        return () -> {
            try {
                IosEnergySample sample =
                        IosEnergySample.fromString(IosDeviceManager.forDevice(serialNumber).getEnergySample(pid));
                listeners.forEach(listener -> listener.onNext(sample));
                failureCount.set(1);
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                String errorMsg = "Exception caught while polling device for energy monitoring";
                _log.debug(errorMsg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
                if (failureCount.getAndIncrement() == maxFailureCount) {
                    _log.error("Exception caught while polling device for energy monitoring - will stop sampling ", e);
                    listeners.forEach(iosEnergySampleResultCallback -> iosEnergySampleResultCallback.onError(e));

                    throw e;
                }
            }
        };
    }

    private Integer getProcessId(String bundleId) {
        IosDeviceManager manager = IosDeviceManager.forDevice(getSerialNumber());
        return manager.findProcessId(bundleId);
    }
}
