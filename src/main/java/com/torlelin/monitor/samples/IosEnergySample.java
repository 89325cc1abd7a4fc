package com.torlelin.monitor.samples;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

/**
 * The energy use of one iOS process at one time, as the device library and the agent give it in
 * JSON.
 */
public class IosEnergySample implements Sample {
    /**
     * Gson fills these by field name from the JSON; keys it does not find stay 0.
     */
    private long timestampMillis;
    private double cpuEnergy;
    private double gpuEnergy;
    private double networkEnergy;
    private double displayEnergy;
    private double locationEnergy;
    private double totalEnergy;

    public static IosEnergySample fromString(String json) {
        if (json == null) {
            throw new IllegalArgumentException("No energy sample");
        }
        // An empty string yields null from Gson rather than an exception.
        return new Gson().fromJson(json, IosEnergySample.class);
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public List<String> getParameterNames() {
        // Must match the order of getAsList.
        return Arrays.asList("timestamp", "energy.cpu", "energy.gpu", "energy.network", "energy.display", "energy.location",
                "energy.total_usage");
    }

    @Override
    public List<String> getAsList() {
        return Arrays.asList(String.valueOf(timestampMillis), String.valueOf(cpuEnergy), String.valueOf(gpuEnergy),
                String.valueOf(networkEnergy), String.valueOf(displayEnergy), String.valueOf(locationEnergy),
                String.valueOf(totalEnergy));
    }

    @Override
    public String toString() {
        return getParameterNames() + "=" + getAsList();
    }
}
