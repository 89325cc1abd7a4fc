package com.torlelin.monitor.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.monitor.samples.IosEnergySample;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CsvSampleWriterTest {

    @Test
    void exportsEnergySamplesAsCsvWithOneHeader() {
        CsvSampleWriter writer = new CsvSampleWriter(true);
        try {
            // The package name is written as the first line, before the header.
            writer.writeLine(Arrays.asList("com.example.app"));
            Map<MonitorMetric, Double> first = new EnumMap<>(MonitorMetric.class);
            first.put(MonitorMetric.BATTERY_SCREEN, 1.5);
            first.put(MonitorMetric.BATTERY_TOTAL, 2.0);
            writer.onNext(new AndroidEnergySample(1000L, first));
            Map<MonitorMetric, Double> second = new EnumMap<>(MonitorMetric.class);
            second.put(MonitorMetric.BATTERY_WIFI, 0.25);
            // Metrics missing from a sample are written as 0.0. Columns keep a fixed order, and
            // the header appears only once.
            writer.onNext(new AndroidEnergySample(2000L, second));

            // Lines end with the platform's separator.
            String n = System.lineSeparator();
            assertEquals("com.example.app" + n
                    + "timestamp,energy.WiFi,energy.screen,energy.rest_system_units,energy.total_usage" + n
                    + "1000,0.0,1.5,0.0,2.0" + n
                    + "2000,0.25,0.0,0.0,0.0" + n, writer.toString());

            // After onComplete, a further sample is refused with InternalException.
            writer.onComplete();
            assertThrows(InternalException.class, () -> writer.onNext(
                    IosEnergySample.fromString("{\"timestampMillis\":3000,\"cpuEnergy\":4.0,\"totalEnergy\":4.0}")));
        } finally {
            // Cleanup runs in finally, even when an assertion fails.
            writer.cleanup();
        }
    }
}
