/*
 * Supplies Android energy samples for one app by starting the device's battery monitor and then
 * polling the device's general DeviceMonitor for the latest per-package measurements. The poll
 * interval comes from that same DeviceMonitor. Each poll turns the app's measurements into an
 * AndroidEnergySample and delivers it to every listener.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.BaseDevice2;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.monitor.samples.Sample;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class AndroidEnergyMonitor extends EnergyMonitor {
    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);
    private DeviceMonitor energyService;

    private BaseDevice2 device;

    public AndroidEnergyMonitor(BaseDevice2 device) {
        super(device.getDeviceInfo().getSerialNumber());
        // The shared device monitor for this serial number supplies both the poll interval and the
        // latest samples.
        energyService = DeviceMonitorManager.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber());
        this.device = device;
    }

    @Override
    protected int getPollIntervalMillis() {
        // The long interval from the device monitor is narrowed to int milliseconds.
        return (int) energyService.getPollingInterval();
    }

    @Override
    protected void startDeviceMonitoring(String bundleId) {
        this.device.startBatteryMonitor(bundleId);
    }

    @Override
    protected Runnable createPollingTask(String bundleId, Set<ResultCallback<Sample>> listeners) {
        final int maxFailureCount = 3;
        // Counts consecutive failures, starting at 1. With a maximum of 3, failures read 1, 2, 3,
        // and on the third one listeners get onError and the exception is rethrown, which stops
        // later runs of the task under ScheduledExecutorService rules; a delivered sample resets
        // the count to 1.
        AtomicInteger failureCount = new AtomicInteger(1);
        return () -> {
            try {

                Map<MonitorMetric, Double> packageMeasurements = energyService.getLatestSample().getPackageMeasurements(bundleId);
                // A null map means no measurements exist for this bundle yet; that round is
                // skipped without counting as a failure.
                if(packageMeasurements != null) {
                    _log.debug("last Sample "+packageMeasurements.toString());
                    AndroidEnergySample sample = AndroidEnergySample.extractEnergySample(packageMeasurements);
                    listeners.forEach(listener -> listener.onNext(sample));
                    failureCount.set(1);
                }
            } catch (DeviceInRebootException e) {
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            }
            catch (Exception e) {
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

    @Override
    protected void stopDeviceMonitoring(String bundleId) {
        this.device.stopBatteryMonitor();
    }
}
