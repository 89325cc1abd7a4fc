/*
 * Runs screen capture, app install and removal, app monitoring and the device log against one iOS
 * device that NativeDeviceLibraryFixture serves under the serial SERIAL. start() points
 * java.io.tmpdir at the JUnit temp folder before the configuration and the fixture are created,
 * and stop() shuts the fixture down after every test has run. All tests share the fixture's
 * device, so a test that changes it (pairing, the registered device, a claimed IosDeviceManager)
 * puts it back in a finally block.
 */
package com.torlelin.device.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.IosDevice;
import com.torlelin.imagestudio.devicelog.LogBuffer;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorMetric;
import com.torlelin.monitor.SampleListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Jobs on a local USB iOS device that go through the native device library (its stand-in, see the fixture). */
@Timeout(60)
class LocalIosDeviceTest {
    static final String SERIAL = "00008030LOCAL1";
    @TempDir
    static File dir;
    static NativeDeviceLibraryFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        // Set first, so the configuration and the fixture, created next, see the temp folder as
        // the JVM's temp directory.
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        AppConfiguration.init("localiostest");
        fixture = new NativeDeviceLibraryFixture(dir, SERIAL);
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.stop();
    }

    @Test
    void screenCaptureThroughScreenshotReader() throws Exception {
        BlockingQueue<BufferedImage> screens = new LinkedBlockingQueue<>();
        // The 80 reaches the device as the argument of its screen request, which the check on the
        // fixture's request log below expects as "screen\t80".
        ScreenshotReader reader = ScreenshotReader.create(SERIAL, 80);
        // The null check is needed because LinkedBlockingQueue.add throws on a null element; null
        // frames are simply not queued.
        reader.setListener(screen -> {
            if (screen != null) {
                screens.add(screen);
            }
        });
        try {
            // Waits at most ten seconds; if no frame came, poll returns null and assertNotNull
            // fails with its message.
            BufferedImage screen = screens.poll(10, TimeUnit.SECONDS);
            assertNotNull(screen, "no screen from the device");
            assertEquals(375, screen.getWidth());
            assertEquals(667, screen.getHeight());
            assertTrue(fixture.device.requests.contains("screen\t80"), fixture.device.requests.toString());
        } finally {
            reader.close();
        }
        // a device that is not paired gives no reader
        fixture.device.paired = false;
        try {
            // The device is set to unpaired only for this call and set back in finally, so a
            // failed assertion does not leave the other tests with an unpaired device.
            assertThrows(IllegalStateException.class, () -> ScreenshotReader.create(SERIAL, 80));
        } finally {
            fixture.device.paired = true;
        }
    }

    @Test
    void agentCaptureOfAKnownDeviceDecodesTheScreenForItsVersion() throws Exception {
        IosDevice device = new IosDevice(new DeviceInfo("phone", SERIAL, DeviceType.IOS_APP));
        device.setVersion("12.1");
        DeviceManager.getInstance().addDevice(device);
        BlockingQueue<BufferedImage> screens = new LinkedBlockingQueue<>();
        // Unlike the first test, the reader is made with -1 and only after a device with version
        // 12.1 is registered with DeviceManager; the test checks that a 375 by 667 frame still
        // arrives.
        ScreenshotReader reader = ScreenshotReader.create(SERIAL, -1);
        reader.setListener(screen -> {
            if (screen != null) {
                screens.add(screen);
            }
        });
        try {
            BufferedImage screen = screens.poll(10, TimeUnit.SECONDS);
            assertNotNull(screen, "no screen from the device");
            assertEquals(375, screen.getWidth());
            assertEquals(667, screen.getHeight());
        } finally {
            reader.close();
            // Removing the device from the DeviceManager singleton keeps it out of the later
            // tests.
            DeviceManager.getInstance().removeDevice(device);
        }
    }

    @Test
    void appInstallListPathAndUninstall() throws Exception {
        // ipa writes an .ipa into dir for the given bundle id and app name; that bundle id is then
        // looked for in the app list, in the app path and, after the uninstall, again in the path.
        IosAppUtils.installApplication(NativeDeviceLibraryFixture.ipa(dir, "com.example.notes", "Notes").getPath(), SERIAL);
        List<String> apps = IosAppUtils.listApplications(SERIAL, false).stream().map(SimulatorApp::getBundleId).collect(Collectors.toList());
        assertTrue(apps.contains("com.example.notes"), apps.toString());
        assertTrue(IosAppUtils.getApplicationPath(SERIAL, "com.example.notes").endsWith("/Notes.app"));
        IosAppUtils.uninstallApplication("com.example.notes", SERIAL);
        // After the uninstall, the path lookup returns null rather than throwing.
        assertNull(IosAppUtils.getApplicationPath(SERIAL, "com.example.notes"));
        // the device's refusal comes back as the error
        File broken = new File(dir, "broken.ipa");
        // createNewFile returns true only if the file did not already exist; the empty file is
        // what the install must refuse.
        assertTrue(broken.createNewFile());
        RuntimeException e = assertThrows(RuntimeException.class, () -> IosAppUtils.installApplication(broken.getPath(), SERIAL));
        // The thrown message must carry the device's own "Could not read" text.
        assertTrue(e.getMessage().contains("Could not read"), e.getMessage());
    }

    @Test
    void localMonitoringSamplesTheRunningApps() throws Exception {
        IosAppUtils.installApplication(NativeDeviceLibraryFixture.ipa(dir, "com.example.shop", "Shop").getPath(), SERIAL);
        // The two values set for the bundle are the ones the sample must later show as 12.0 CPU
        // and 4.0 memory.
        fixture.device.load.put("com.example.shop", new double[] { 12, 4 * 1024 * 1024 });
        IosDeviceManager manager = IosDeviceManager.forDevice(SERIAL);
        assertTrue(manager.launchApplication("com.example.shop"));
        assertTrue(manager.findProcessId("com.example.shop") > 0);
        DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor(SERIAL);
        BlockingQueue<DeviceMonitorSample> samples = new LinkedBlockingQueue<>();
        SampleListener listener = samples::add;
        // A 100 ms polling interval lets the first sample arrive well inside the ten-second poll.
        monitor.setPollingInterval(100);
        monitor.configure(DeviceType.IOS_APP, false);
        monitor.addListener(listener);
        try {
            DeviceMonitorSample sample = samples.poll(10, TimeUnit.SECONDS);
            assertNotNull(sample, "no sample from the device");
            assertEquals(12.0, sample.getTotalCpu());
            assertEquals(12.0, sample.getPackageMeasurements("com.example.shop").get(MonitorMetric.CPU));
            assertEquals(4.0, sample.getPackageMeasurements("com.example.shop").get(MonitorMetric.MEMORY));
        } finally {
            monitor.removeListener(listener);
            // Closing the app and releasing the serial in finally leaves no running app or claimed
            // IosDeviceManager behind for the log test, which also releases the device.
            assertTrue(manager.closeApp("com.example.shop"));
            IosDeviceManager.releaseDevice(SERIAL);
        }
    }

    @Test
    void deviceLogOfTheAppDeviceTellsWhatTheDeviceDid() throws Exception {
        LicenseManager3.setCurrentLicense(new PadlockLicense());
        LogBuffer log = new IosDevice(new DeviceInfo("phone", SERIAL, DeviceType.IOS_APP)).getScreenshotSource();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Waits until the fixture has seen a syslog request, so the install below happens once
            // the log is being read and its line can reach the buffer.
            while (!fixture.device.requests.contains("syslog\t") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            IosAppUtils.installApplication(NativeDeviceLibraryFixture.ipa(dir, "com.example.maps", "Maps").getPath(), SERIAL);
            // Uses the same deadline as the first loop, so both waits together take at most ten
            // seconds; the assertion then fails with the whole log if the line never came.
            while (!log.getAsString().contains("Installed com.example.maps") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(log.getAsString().contains("Installed com.example.maps"), log.getAsString());
        } finally {
            log.close();
            IosDeviceManager.releaseDevice(SERIAL);
        }
    }
}
