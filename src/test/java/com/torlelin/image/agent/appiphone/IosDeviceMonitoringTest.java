package com.torlelin.image.agent.appiphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDeviceResourceInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.SampleListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudAgentStandIn;

/** Monitoring of a cloud iOS device: its agent's resource samples become the device's cpu / memory counters. */
@Timeout(60)
class IosDeviceMonitoringTest {
    /**
     * The assertions imply these values: CPU 37 becomes "37.0"; memory is wired plus active,
     * 1048576 + 1048576 = 2097152 bytes, read as "2.0"; the process's 3145728 bytes read as "3.0".
     * So memory counts in units of 1048576 bytes.
     */
    static final String SAMPLE = "<plist version=\"1.0\"><dict><key>CPUTotalLoad</key><real>37</real>"
            + "<key>PhysicalMemoryWired</key><integer>1048576</integer><key>PhysicalMemoryActive</key><integer>1048576</integer>"
            + "<key>Processes</key><array><dict><key>Command</key><string>Shop -launch</string><key>CPUUsage</key><real>5</real>"
            + "<key>ResidentSize</key><integer>3145728</integer></dict></array></dict></plist>";

    @TempDir
    File settings;
    CloudAgentStandIn agent;

    @BeforeEach
    void useTheSettingsFolder() {
        // Set before AppConfiguration.init, so its files go to this test's folder.
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosmonitortest");
        LicenseManager3.setCurrentLicense(new PadlockLicense());
    }

    /**
     * Runs even when a test fails, so no agent outlives its test.
     */
    @AfterEach
    void stopTheAgent() {
        if (agent != null) {
            agent.stop();
        }
    }

    /** A ready cloud iOS device whose agent (started here) serves what the given service measures. */
    private IosDevice cloudDevice(String serial, IosDevicesService measured) throws Exception {
        // Port 0 takes a free port; the device is pointed at the port the agent reports.
        agent = new CloudAgentStandIn(0);
        agent.setIosDevicesService(measured);
        agent.start();
        DeviceInfo info = new DeviceInfo("cloudphone", serial, DeviceType.IOS_APP) {
            {
                setRemoteAgent("127.0.0.1:" + agent.getPort());
            }
        };
        IosDevice device = new IosDevice(info);
        // The device is marked Ready at once.
        device.setDeviceStatus(DeviceStatus.Ready);
        return device;
    }

    @Test
    void agentSamplesBecomeTheDevicesCpuAndMemoryCounters() throws Exception {
        // What the device's cloud agent has measured, and the apps it lists.
        IosDevicesService measured = (IosDevicesService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IosDevicesService.class }, (proxy, method, args) -> {
                    // Any other call throws, so an unexpected request to the agent shows up
                    // instead of being answered quietly.
                    switch (method.getName()) {
                        case "getDeviceLastResourceInfo":
                            return new IosDeviceResourceInfo(new Date(), new Date(), SAMPLE);
                        case "getApplicationsInfo":
                            return List.of(new IosApplicationInfo("com.example.shop", "/apps/Shop.app", false, "1.0", List.of(),
                                    "Shop", "Shop", "Shop"));
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        IosDevice device = cloudDevice("CLOUDMON1", measured);
        DeviceManager.getInstance().addDevice(device);
        // The monitor is looked up by the device's serial.
        DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor("CLOUDMON1");
        BlockingQueue<DeviceMonitorSample> samples = new LinkedBlockingQueue<>();
        SampleListener listener = samples::add;
        try {
            // A 100 ms interval lets the first sample arrive well within the 10-second wait.
            monitor.setPollingInterval(100);
            monitor.configure(DeviceType.IOS_APP, true);
            monitor.addListener(listener);
            assertNotNull(samples.poll(10, TimeUnit.SECONDS), "no sample from the agent");
            assertEquals("37.0", device.getCounterValue("cpu"));
            assertEquals("2.0", device.getCounterValue("memory"));
            // the process is matched to its app by the executable name
            assertEquals("5.0", device.getCounterValue("cpu:com.example.shop"));
            assertEquals("3.0", device.getCounterValue("memory:com.example.shop"));
        } finally {
            // The listener is removed before the device, so no sample arrives for a device the
            // manager has forgotten.
            monitor.removeListener(listener);
            DeviceManager.getInstance().removeDevice(device);
        }
    }

    @Test
    void samplesComeAgainWhenTheListenerIsAddedBackWithinOnePollingInterval() throws Exception {
        // the agent samples the device only between its start and stop requests
        AtomicBoolean sampling = new AtomicBoolean();
        IosDevicesService measured = (IosDevicesService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IosDevicesService.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "startDeviceResourceUsageInfo":
                            sampling.set(true);
                            return null;
                        case "stopDeviceResourceUsageInfo":
                            sampling.set(false);
                            return null;
                        case "getDeviceLastResourceInfo":
                            // A sample comes only between start and stop, so a new sample after
                            // re-adding proves start was sent again.
                            return sampling.get() ? new IosDeviceResourceInfo(new Date(), new Date(), SAMPLE) : null;
                        default:
                            // An empty application list and null for anything else, so the poller
                            // keeps running.
                            return method.getName().equals("getApplicationsInfo") ? List.of() : null;
                    }
                });
        IosDevice device = cloudDevice("CLOUDMON3", measured);
        DeviceManager.getInstance().addDevice(device);
        DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor("CLOUDMON3");
        BlockingQueue<DeviceMonitorSample> samples = new LinkedBlockingQueue<>();
        SampleListener listener = samples::add;
        try {
            // With a one-second interval, the remove and the re-add both happen while the poller
            // sleeps.
            monitor.setPollingInterval(1000);
            monitor.configure(DeviceType.IOS_APP, true);
            monitor.addListener(listener);
            assertNotNull(samples.poll(10, TimeUnit.SECONDS), "no sample from the agent");
            // removed and added back while the poller sleeps
            monitor.removeListener(listener);
            monitor.addListener(listener);
            // Anything queued before this point is dropped, so only a sample taken after the
            // re-add can pass.
            samples.clear();
            assertNotNull(samples.poll(10, TimeUnit.SECONDS), "no sample after the listener was added back");
        } finally {
            monitor.removeListener(listener);
            DeviceManager.getInstance().removeDevice(device);
        }
    }

    @Test
    void samplesKeepComingWhenTheMonitorIsConfiguredAgainAsRemote() throws Exception {
        IosDevicesService measured = (IosDevicesService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IosDevicesService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getDeviceLastResourceInfo")) {
                        return new IosDeviceResourceInfo(new Date(), new Date(), SAMPLE);
                    }
                    return method.getName().equals("getApplicationsInfo") ? List.of() : null;
                });
        IosDevice device = cloudDevice("CLOUDMON2", measured);
        // The monitor is taken before the manager knows the device.
        DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor("CLOUDMON2");
        BlockingQueue<DeviceMonitorSample> samples = new LinkedBlockingQueue<>();
        SampleListener listener = samples::add;
        try {
            monitor.setPollingInterval(100);
            // a local handler, started for the listener before the device is known
            monitor.configure(DeviceType.ANDROID, false);
            monitor.addListener(listener);
            // The device is added only after a handler is already running.
            DeviceManager.getInstance().addDevice(device);
            // the listener stays while the monitor moves to the cloud agent's handler
            monitor.configure(DeviceType.IOS_APP, true);
            assertNotNull(samples.poll(10, TimeUnit.SECONDS), "no sample after the monitor was configured again");
        } finally {
            monitor.removeListener(listener);
            DeviceManager.getInstance().removeDevice(device);
        }
    }
}
