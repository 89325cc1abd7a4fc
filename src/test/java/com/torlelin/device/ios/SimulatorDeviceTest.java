package com.torlelin.device.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.xctest.XcTestAgentServer;

/**
 * The agent's commands on a simulator, from behind the macOS check (DeviceManager refuses simulators
 * elsewhere): the simulator comes from the simctl list (the xcrun stand-in in stubs/ios-simulator, first
 * on PATH, reading the device set under the home folder), is booted through the shipped fbsimctl (its
 * stand-in under the working folder's bin/native/fbsimctl), and is driven through its XCTest agent on
 * 127.0.0.1:6670 / 6671 (the agent stand-in, the runner being up: connect.to.palx). PATH, user.home and
 * the working folder are the JVM's, so the job runs in a child JVM started with them (main below), and with
 * the sun.awt export that ShellCommands needs (the compiler gets it too).
 */
@Timeout(120)
class SimulatorDeviceTest {
    /**
     * The same UDID is the device folder's name and the UDID inside device.plist. The simulator is
     * looked up by it.
     */
    static final String UDID = "5B2C7A10-1D3E-4F5A-9B8C-0123456789AB";

    @Test
    void tapTypeDumpLaunchAndScreenOnABootedSimulator(@TempDir File dir) throws Exception {
        // The device set sits under the temp home, which the child JVM gets as user.home and HOME.
        File devices = new File(dir, "home/Library/Developer/CoreSimulator/Devices/" + UDID);
        File tools = new File(dir, "path"), fbsimctl = new File(dir, "work/bin/native/fbsimctl");
        assertTrue(devices.mkdirs() && tools.mkdirs() && fbsimctl.mkdirs());
        Files.writeString(new File(devices, "device.plist").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "\t<key>UDID</key>\n\t<string>" + UDID + "</string>\n\t<key>deviceType</key>\n\t<string>com.apple.CoreSimulator.SimDeviceType.iPhone-8</string>\n"
                + "\t<key>name</key>\n\t<string>iPhone 8</string>\n\t<key>runtime</key>\n\t<string>com.apple.CoreSimulator.SimRuntime.iOS-12-1</string>\n"
                + "\t<key>state</key>\n\t<integer>1</integer>\n</dict>\n</plist>\n");
        for (File tool : new File[] { new File(tools, "xcrun"), new File(fbsimctl, "fbsimctl") }) {
            // Tools are copied from stubs relative to the working folder and must be executable.
            // setExecutable returns false when that fails.
            Files.copy(new File("stubs/ios-simulator", tool.getName()).toPath(), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
            assertTrue(tool.setExecutable(true));
        }
        // Fixed ports from Port, because the device reaches its agent at fixed addresses. The test
        // fails if they are in use.
        XcTestAgentServer agent = new XcTestAgentServer(Port.XCTEST.getPort());
        agent.start();
        agent.startScreen(Port.XCTEST_IMAGES.getPort());
        File out = new File(dir, "job.log");
        try {
            // Same class path as this JVM. The sun.awt export is needed by ShellCommands, and
            // connect.to.palx says the runner is already up.
            ProcessBuilder job = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + new File(dir, "home"),
                    "-Djava.io.tmpdir=" + dir, "-Dconnect.to.palx=true", SimulatorDeviceTest.class.getName(), UDID);
            job.directory(new File(dir, "work")).redirectErrorStream(true).redirectOutput(out);
            job.environment().put("HOME", new File(dir, "home").getPath());
            // The tools folder comes first on PATH, so its xcrun shadows any real one.
            job.environment().put("PATH", tools + File.pathSeparator + System.getenv("PATH"));
            Process process = job.start();
            boolean ended = process.waitFor(90, TimeUnit.SECONDS);
            // A child that hangs past 90 seconds is killed, so it never outlives the test.
            process.destroyForcibly();
            String log = Files.readString(out.toPath());
            // The && stops at a child that did not end, so exitValue (which throws for a live
            // process) is read only after it exits. The message shows at most the last 6000
            // characters of the log.
            assertTrue(ended && process.exitValue() == 0, log.substring(Math.max(0, log.length() - 6000)));
            assertTrue(agent.getReceived().stream().anyMatch(c -> c.contains("\"tap\"") && c.contains("\"x\":200")), agent.getReceived().toString());
            assertTrue(agent.getReceived().stream().anyMatch(c -> c.contains("\"launch\"") && c.contains("com.example.shop")), agent.getReceived().toString());
        } finally {
            agent.stop();
        }
    }

    /** The job in the child JVM: the simulator as the device manager opens it once support is granted. */
    public static void main(String[] args) {
        // Any Throwable, assertion failures included, becomes exit code 1, which the parent
        // checks. System.exit also ends threads the job left running.
        try {
            job(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void job(String udid) throws Exception {
        AppConfiguration.init("simulatordevicetest");
        // Support granted: the device manager holds the simulator control, as getSimulatorControl leaves it on macOS.
        Field control = DeviceManager.class.getDeclaredField("simulatorControl");
        control.setAccessible(true);
        control.set(DeviceManager.getInstance(), IosSimulatorControl.getInstance());
        Simulator simulator = IosSimulatorControl.getInstance().getSimulator(udid);
        // "12.1" comes from the runtime iOS-12-1 in the device.plist written by the test.
        assertEquals("12.1", simulator.version);
        IosSimulatorDevice device = new IosSimulatorDevice(simulator);
        device.setAutomated(true);
        DeviceManager.getInstance().addDevice(device);
        try {
            device.performSwipe(null, -1, 200, 115, 1, false, 100);
            device.performGesture("hello", null, -1, false, 0, 0);
            assertEquals("Booted", IosSimulatorControl.getInstance().getSimulator(udid).status);
            DumpNode dump = device.getDump();
            assertEquals("hello", ElementFinder.getInstance().findArray("//*[@name='nameField']", dump, true, false)[0].getPropertyValue("text"));
            assertEquals(new Rectangle(140, 300, 100, 44), ElementFinder.getInstance().findArray("//*[@class='UIAButton']", dump, true, false)[0].getScreenBounds());
            ArgumentMap launch = ArgumentMap.create();
            launch.put("instrumented", false);
            device.invoke("com.example.shop", launch);
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 seconds for the first image on the agent's image port before reading
            // the screen.
            while (device.getAgentInfo().getScreenImage(false) == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(375, device.getScreen(false).getImage().getWidth());
        } finally {
            device.close();
        }
    }
}
