/*
 * Keeps one CSV writer per application ID for a device and registers each writer as a listener on
 * that device's energy monitor. getCsvData returns all collected CSV text joined together.
 * Starting an app again replaces and deletes its previous writer, and cleanupAll detaches and
 * deletes every writer.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Handles CSV files containing energy monitoring samples.
 * The files are handled as separate CsvSampleWriter instances for each application.
 */
public class EnergyCsvManager {
    private final Logger _log = Logger.getLogger(EnergyCsvManager.class);

    private final Map<String, CsvSampleWriter> csvWritersByApp;
    private final EnergyMonitor energyMonitor;

    public EnergyCsvManager(Device device) {
        this.csvWritersByApp = new HashMap<>();

        // Shared per-serial monitor from the factory; for unsupported device types this is the
        // null monitor, whose listener calls do nothing.
        this.energyMonitor = EnergyMonitorFactory.INSTANCE.getMonitor(device);
    }

    public void startEnergyMonitoring(String appId) {
        _log.debug("Start energy monitoring for application: " + appId);
        // Write the header of the first sample
        CsvSampleWriter csvCreator = new CsvSampleWriter(true);
        // The first line of each app's CSV is the app ID alone, written before the header that the
        // writer adds with the first sample.
        csvCreator.writeLine(Arrays.asList(appId));
        CsvSampleWriter oldCreator = csvWritersByApp.put(appId, csvCreator);
        if (null != oldCreator) {
            _log.warn("a CSV creator was created for application " + appId + " when a previous one exists");
            // The old writer is detached before deletion so it gets no more samples. If it was the
            // only listener, this stops monitoring for the app, and addListener below starts it
            // again.
            energyMonitor.removeListener(appId, oldCreator);
            oldCreator.cleanup();
        }
        energyMonitor.addListener(appId, csvCreator);
    }

    public String getCsvData() {
        // Each writer's toString reads its temp file, giving one block per app, in HashMap
        // iteration order, separated by a line separator.
        return csvWritersByApp.values().stream()
                .map(CsvSampleWriter::toString)
                .collect(Collectors.joining(System.lineSeparator()));
    }

    public void cleanupAll() {
        // Writers are detached from the monitor before their files are closed and deleted.
        new ArrayList<>(csvWritersByApp.keySet()).forEach(this::stopMonitoringApp);
        csvWritersByApp.values().forEach(CsvSampleWriter::cleanup);
        csvWritersByApp.clear();
    }

    private void stopMonitoringApp(String bundleId) {
        CsvSampleWriter csvCreator = csvWritersByApp.get(bundleId);
        if (null == csvCreator) {
            _log.debug("No CSV energy data collector for given application " + bundleId);
            return;
        }
        energyMonitor.removeListener(bundleId, csvCreator);
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
