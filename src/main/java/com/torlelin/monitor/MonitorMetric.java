/*
 * Metrics with a short code matched against raw Android sample keys and a key name used for
 * "energy."-prefixed keys, e.g. BATTERY_WIFI gives "energy.WiFi".
 */
package com.torlelin.monitor;

public enum MonitorMetric {
    CPU("cpu", "CPU"),
    MEMORY("mem", "memory"),
    BATTERY_WIFI("wifi", "WiFi"),
    BATTERY_SCREEN("screen", "screen"),
    BATTERY_REST("rest", "rest_system_units"),
    BATTERY_TOTAL("total", "total_usage");

    private final String val;
    private final String keyName;

    MonitorMetric(String value, String keyName) {
        this.val = value;
        this.keyName = keyName;
    }

    public String value() {
        return val;
    }

    public String getEnergyKey(){
        return "energy." + keyName;
    }
}
