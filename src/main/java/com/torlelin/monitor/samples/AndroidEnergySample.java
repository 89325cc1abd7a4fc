package com.torlelin.monitor.samples;

import com.torlelin.monitor.MonitorMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The battery use of one Android package at one time, per energy metric.
 */
public class AndroidEnergySample implements Sample {
    /**
     * Sets the column order for both the names and the values.
     */
    private static final List<MonitorMetric> METRICS = Arrays.asList(MonitorMetric.BATTERY_WIFI, MonitorMetric.BATTERY_SCREEN,
            MonitorMetric.BATTERY_REST, MonitorMetric.BATTERY_TOTAL);

    private final long timestampMillis;
    private final Map<MonitorMetric, Double> measurements;

    public AndroidEnergySample(long timestampMillis, Map<MonitorMetric, Double> measurements) {
        this.timestampMillis = timestampMillis;
        // The map is kept, not copied; later changes show up in the output.
        this.measurements = measurements;
    }

    public static AndroidEnergySample extractEnergySample(Map<MonitorMetric, Double> packageMeasurements) {
        // The timestamp is the moment of extraction, not of measurement.
        return new AndroidEnergySample(System.currentTimeMillis(), packageMeasurements);
    }

    @Override
    public List<String> getParameterNames() {
        List<String> names = new ArrayList<>();
        names.add("timestamp");
        METRICS.forEach(metric -> names.add(metric.getEnergyKey()));
        return names;
    }

    /**
     * A metric the package has no value for is written as 0.
     */
    @Override
    public List<String> getAsList() {
        List<String> values = new ArrayList<>();
        values.add(String.valueOf(timestampMillis));
        // A missing metric gives "0.0".
        METRICS.forEach(metric -> values.add(String.valueOf(measurements.getOrDefault(metric, 0d))));
        return values;
    }

    @Override
    public String toString() {
        return getParameterNames() + "=" + getAsList();
    }
}
