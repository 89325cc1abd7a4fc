/*
 * Converts an Android raw sample, a map from "metric:package" keys to numeric strings, into
 * per-package metric maps on a sample stamped with the current time. Only cpu, mem and the three
 * battery metrics are kept. Keys with no package part or with package "0" go under "total", and
 * packages starting with "com.google.android" or "android" are dropped.
 */
package com.torlelin.monitor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AndroidSampleParser {

    private static final Logger _log = Logger.getLogger(AndroidSampleParser.class);

    public static DeviceMonitorSample fromRawSample(Object rawSample) {
        DeviceMonitorSample targetSample = new DeviceMonitorSample();
        targetSample.setTime(new Date());

        // The raw sample must be a string-to-string map; other objects fail with
        // ClassCastException when their entries are read.
        HashMap<String, String> originalSample = (HashMap<String, String>) rawSample;

        Map<String, Map<MonitorMetric, Double>> packagesPerfInfo = new HashMap<>();

        for (Map.Entry<String, String> entry : originalSample.entrySet()) {

            String appName;
            String msg = entry.getKey();
            // E.g. "cpu:com.example.app" gives metric "cpu" and package "com.example.app", while a
            // bare "mem" goes to "total".
            String[] split = msg.split(":");
            // extracting info, i.e: cpu:com.example.app
            String metricName = split[0];
            if(!isMonitoredMetric(metricName)){
                continue;
            }

            if (split.length > 1) {
                appName = split[1];
            } else {
                appName = "total";
            }
            if (appName.equals("0")) {
                appName = "total";
            }
            if (appName.startsWith("com.google.android") || appName.startsWith("android")) {
                continue;
            }
            Map<MonitorMetric, Double> metricsPerAppMap = packagesPerfInfo.get(appName);
            if (metricsPerAppMap == null) {
                metricsPerAppMap = new HashMap<>();
            }

            // A non-numeric value throws NumberFormatException, which leaves this method.
            Double value = Double.valueOf(entry.getValue());

            // The running battery total is read before this entry is applied, and each battery
            // component adds to it, e.g. wifi 1.5 then screen 3.0 gives a total of 4.5.
            Double totalPercent = metricsPerAppMap.getOrDefault(MonitorMetric.BATTERY_TOTAL, 0d);

            if (MonitorMetric.CPU.value().equals(metricName)) {
                // CPU above 100 is logged and clamped to 100.
                if (value > 100d) {
                    _log.warn("Got CPU usage illegal value for app " + appName + "+ : " + value);
                    value = 100d;
                }
                metricsPerAppMap.put(MonitorMetric.CPU, value);
            } else if (MonitorMetric.MEMORY.value().equals(metricName)) {
                metricsPerAppMap.put(MonitorMetric.MEMORY, value);
            } else if (MonitorMetric.BATTERY_WIFI.value().equals(metricName)) {
                metricsPerAppMap.put(MonitorMetric.BATTERY_WIFI, value);
                metricsPerAppMap.put(MonitorMetric.BATTERY_TOTAL, totalPercent + value);
            } else if (MonitorMetric.BATTERY_SCREEN.value().equals(metricName)) {
                metricsPerAppMap.put(MonitorMetric.BATTERY_SCREEN, value);
                metricsPerAppMap.put(MonitorMetric.BATTERY_TOTAL, totalPercent + value);
            } else if (MonitorMetric.BATTERY_REST.value().equals(metricName)) {
                metricsPerAppMap.put(MonitorMetric.BATTERY_REST, value);
                metricsPerAppMap.put(MonitorMetric.BATTERY_TOTAL, totalPercent + value);
            }
            // Putting the map back each time also stores a map newly created on this pass.
            packagesPerfInfo.put(appName, metricsPerAppMap);
        }
        targetSample.setPackagesMeasurements(packagesPerfInfo);
        return targetSample;
    }

    /**
     * The derived "total" battery metric is not accepted as input; only cpu, mem and the three
     * battery components pass.
     */
    private static boolean isMonitoredMetric(String metricName) {
        return MonitorMetric.CPU.value().equals(metricName) || MonitorMetric.MEMORY.value().equals(metricName)
                || isBatteryMetric(metricName);
    }

    private static boolean isBatteryMetric(String metricName) {
        return MonitorMetric.BATTERY_WIFI.value().equals(metricName) || MonitorMetric.BATTERY_SCREEN.value().equals(metricName)
                || MonitorMetric.BATTERY_REST.value().equals(metricName);
    }
}
