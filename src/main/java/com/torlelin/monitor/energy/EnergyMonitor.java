/*
 * Runs one fixed-rate polling task per application on a scheduler shared by all monitors, and fans
 * each sample out to that app's registered listeners. The first listener for an app starts
 * device-side monitoring and the polling task. Removing the last listener cancels the task, stops
 * device monitoring and completes any remaining listeners. Subclasses supply the poll interval,
 * device start and stop, and the task itself. The task receives the live listener set, so
 * listeners added later also get samples.
 */
package com.torlelin.monitor.energy;

import com.torlelin.monitor.ResultCallback;
import com.torlelin.monitor.samples.Sample;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class EnergyMonitor {
    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);
    /**
     * Shared by every monitor on every device, so at most three polling tasks execute at the same
     * moment.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    private final String serialNumber;
    /**
     * Listener sets are LinkedHashSets, so samples reach listeners in the order they were added.
     */
    private final Map<String, Set<ResultCallback<Sample>>> listenersByApp;
    /**
     * Holds each app's scheduled polling task so that stopMonitoring can cancel it.
     */
    private final Map<String, ScheduledFuture> futuresByApp;

    protected EnergyMonitor(String serialNumber) {
        this.serialNumber = serialNumber;
        listenersByApp = new ConcurrentHashMap<>();
        futuresByApp = new HashMap<>();
    }

    protected abstract int getPollIntervalMillis();

    public void addListener(String appId, ResultCallback<Sample> sampleResultCallback) {
        _log.debug("Add listener for application ID "+ appId);
        Set<ResultCallback<Sample>> listeners = getListeners(appId);
        listeners.add(sampleResultCallback);
        // Only the first listener for an app starts monitoring; a second listener joins the
        // existing poll.
        if (1 < listeners.size())
            return;

        try {
            startMonitoring(appId);
        } catch (RuntimeException e) {
            listeners.remove(sampleResultCallback);
            try {
                stopMonitoring(appId);
            } catch (RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    public void removeListener(String appId, ResultCallback<Sample> sampleResultCallback) {
        _log.debug("Remove listener for application ID "+ appId);
        Set<ResultCallback<Sample>> resultCallbacks = listenersByApp.get(appId);
        // Unknown apps or callbacks are logged and ignored.
        if (null == resultCallbacks || !resultCallbacks.remove(sampleResultCallback)) {
            _log.warn("Trying to remove a non-existing listener of application " + appId + " in Energy monitoring");
            return;
        }

        // Removing the last listener ends monitoring for the app.
        if (0 == resultCallbacks.size()) {
            stopMonitoring(appId);
        }
    }

    public void startMonitoring(String bundleId) {
        startPolling(bundleId, getPollIntervalMillis(), TimeUnit.MILLISECONDS);
    }

    protected abstract void startDeviceMonitoring(String bundleId);

    public void startPolling(String bundleId, long interval, TimeUnit timeUnit) {
        Set<ResultCallback<Sample>> listeners = getListeners(bundleId);

        // Device-side monitoring starts before the task is scheduled; the task runs at once, with
        // an initial delay of 0, and then every interval.
        startDeviceMonitoring(bundleId);
        _log.debug("Start polling with interval of " + interval + " " + timeUnit);
        ScheduledFuture<?> future =
                scheduler.scheduleAtFixedRate(
                        createPollingTask(bundleId, listeners),
                        0, interval, timeUnit);
        futuresByApp.put(bundleId, future);
    }

    protected abstract Runnable createPollingTask(String bundleId, Set<ResultCallback<Sample>> listeners);

    protected abstract void stopDeviceMonitoring(String bundleId);

    public void stopMonitoring(String bundleId) {
        _log.debug("Stop monitoring for application "+ bundleId +" on device SN " + serialNumber);
        try {
            // Cancelling with interruption comes first, so polling ends before device monitoring
            // is stopped.
            Optional.ofNullable(futuresByApp.remove(bundleId))
                    .ifPresent(future -> future.cancel(true));
            stopDeviceMonitoring(bundleId);
        } finally {
            // Placed in finally so that, even if stopDeviceMonitoring throws, remaining listeners
            // get onComplete and the app's listener set is dropped.
            if (listenersByApp.containsKey(bundleId))
                listenersByApp.get(bundleId).stream().forEach(ResultCallback::onComplete);
            listenersByApp.remove(bundleId);
        }
    }

    private Set<ResultCallback<Sample>> getListeners(String appId) {
        // putIfAbsent on the concurrent map keeps a single set per app when two callers race.
        listenersByApp.putIfAbsent(appId, new LinkedHashSet<>());
        return listenersByApp.get(appId);
    }

    protected String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Shared no-op monitor that the factory returns for unsupported device types.
     */
    public static EnergyMonitor nullMonitor = new NullEnergyMonitor("NullMonitor");
}
