/*
 * Turns an iOS resource sample, whose info text is a property list, into a DeviceMonitorSample
 * with a "total" entry and one entry for each recognized app process. Subclasses supply the app
 * lookup through getAppInfoMap. The listener and the polling interval handed to the constructor
 * are kept for subclasses and their pollers. Start and stop only toggle the inherited stop flag.
 */
package com.torlelin.monitor;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ObjectConsumer;
import com.torlelin.device.ios.IosResourceSample;
import com.torlelin.device.ios.SimulatorApp;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class AbstractIosDeviceMonitor extends AbstractDeviceMonitor {
    private static final Logger _log = Logger.getLogger(AbstractIosDeviceMonitor.class);

    protected ObjectConsumer monitorListener;

    // Sample polling interval in ms
    protected AtomicLong pollingInterval;

    protected AbstractIosDeviceMonitor(String deviceId, ObjectConsumer monitorListener, AtomicLong pollingInterval) {
        super(deviceId);
        this.monitorListener = monitorListener;
        this.pollingInterval = pollingInterval;
    }

    @Override
    public void startMonitoring() {
        super.startMonitoring();
    }

    @Override
    public void stopMonitoring() {
        super.stopMonitoring();
    }

    /**
     * parseSample looks up the lower-cased first word of each process command, so keys must be
     * lower case to match.
     */
    protected abstract Map<String, SimulatorApp> getAppInfoMap(String deviceId);

    @Override
    public DeviceMonitorSample parseSample(Object rawSample) {
        IosResourceSample sample = null;
        try {
            sample = (IosResourceSample) rawSample;
        } catch (Exception e) {
            _log.error("Could not cast rawSample to InstrumentsConnectionWrapper.IosResourceInfo");
        }
        DeviceMonitorSample targetSample = new DeviceMonitorSample();
        targetSample.setTime(sample.getTime());

        String str = sample.getInfo();
        try {
            // Any parse failure reaches the outer catch, and the sample is returned with whatever
            // was added before the failure.
            NSObject rootObj = PropertyListParser.parse(str.getBytes());
            if (rootObj instanceof NSDictionary) {
                NSDictionary root = (NSDictionary) rootObj;

                // Get Total process CPU
                Double totalCpuUsage = parseMetric("CPUTotalLoad", root);

                // Get Total process Memory
                Double wired = parseMetric("PhysicalMemoryWired", root);
                Double active = parseMetric("PhysicalMemoryActive", root);
                // Total memory is wired plus active; if either value is missing it stays 0 rather
                // than reporting only one part.
                Double totalMemory = 0d;
                if (wired != null && active != null) {
                    totalMemory = wired + active;
                }

                if (totalCpuUsage == null) {
                    totalCpuUsage = 0d;
                }

                // Clamps impossible readings, e.g. 137.5 is logged and stored as 100.
                if (totalCpuUsage > 100d) {
                    _log.debug("Got total CPU usage illegal value: " + totalCpuUsage);
                    totalCpuUsage = 100d;
                }

                // Dividing twice by 1024 turns bytes into MB, e.g. 2147483648 bytes becomes
                // 2048.0.
                targetSample.addCpuAndMemoryMeasurement("total", totalCpuUsage, totalMemory / 1024 / 1024); // bytes -> MB

                NSObject processesObj = root.get("Processes");
                // Without a Processes array the sample still carries its "total" entry.
                if ((processesObj == null) || !(processesObj instanceof NSArray)) {
                    _log.error("Error parsing plist of iOS monitors data. Could not find Processes section");
                    return targetSample;
                }

                Map<String, SimulatorApp> bundleIdMap = getAppInfoMap(deviceId);
                NSArray processes = (NSArray) processesObj;
                for (int i = 0; i < processes.count(); i++) {
                    NSObject obj = processes.objectAtIndex(i);
                    if (!(obj instanceof NSDictionary)) {
                        continue;
                    }

                    NSDictionary process = (NSDictionary) obj;
                    String cmd = process.get("Command").toString();
                    if ((cmd == null) || cmd.trim().isEmpty()) {
                        _log.warn("Cannot detect the package name from process plist str=" + obj.toString());
                        continue;
                    }
                    // Only the first space-separated word names the process, e.g. "MyApp -flag"
                    // gives "MyApp", looked up as "myapp".
                    String[] spl = cmd.split(" ");
                    String cmdName = spl[0];

                    // Processes missing from the app map are skipped, so only known apps get
                    // entries.
                    if (bundleIdMap.get(cmdName.toLowerCase()) == null) {
                        continue;
                    }

                    String bundleId = bundleIdMap.get(cmdName.toLowerCase()).getBundleId();
                    // Falls back to the command name when the app has no bundle id, so the entry
                    // still has a key.
                    if ((bundleId == null) || bundleId.trim().isEmpty()) {
                        bundleId = cmdName;
                    }

                    Double appCpu = parseMetric("CPUUsage", process);
                    if (appCpu == null) {
                        appCpu = 0d;
                    }

                    if (appCpu > 100d) {
                        _log.debug("Got CPU usage illegal value for app " + bundleId + "+ : " + appCpu);
                        appCpu = 100d;
                    }

                    // A known app without a parsable ResidentSize throws; the outer catch logs it
                    // and the loop ends, keeping the entries already added.
                    Double appMemory = parseMetric("ResidentSize", process);
                    if (appMemory == null) {
                        throw new IllegalStateException("Could not parse memory sample: " + process.toASCIIPropertyList());
                    }
                    targetSample.addCpuAndMemoryMeasurement(bundleId, appCpu, appMemory / 1024 / 1024);
                }
            } else {
                _log.error("Error parsing plist of iOS monitors data.");
            }
        } catch (Exception e) {
            _log.error("Error parsing plist of iOS monitors data.", e);
        }

        return targetSample;
    }

    /**
     * Parses the value's text as a double and returns null when the key is absent or not numeric,
     * logging a warning only in the second case, so each caller picks its own default.
     */
    private Double parseMetric(String key, NSDictionary root) {
        NSObject valueObj = root.get(key);
        if (null != valueObj) {
            try {
                return new Double(valueObj.toString());
            } catch (NumberFormatException e) {
                _log.warn("Could not parse double with key=" + key + " strValue=" + valueObj.toString());
            }
        }
        return null;
    }
}
