package com.torlelin.image.agent.appiphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;

import com.google.gson.JsonParser;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.lockdown.LockdownServer;
import stubs.ios.usbmuxd.UsbmuxdServer;
import stubs.ios.xctest.XcTestAgentServer;

/**
 * The app device on a USB iPhone in full control: handed the phone's usbmux bridge, it sends a tap,
 * typed text and an app launch through the usbmux tunnel to the phone's XCTest agent, finds elements
 * in the agent's dump, its screen streams back, and it goes offline when the phone leaves.
 */
@Timeout(60)
class IosDeviceTest {
    static final String SERIAL = "00008020AABBCCDD";

    @Test
    void tapTypeAndLaunchGoThroughUsbmuxToTheXcTestAgent(@TempDir File settings) throws Exception {
        // Points the temp directory into the test's own folder before AppConfiguration.init, so
        // what the program writes there stays inside this test.
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        // The XCTest runner is already up on the phone: the automation only connects to it.
        System.setProperty("connect.to.palx", "true");
        AppConfiguration.init("iosappdevicetest");
        // Port 0 takes any free port; the ports actually bound are the values the start methods
        // return.
        XcTestAgentServer agent = new XcTestAgentServer(0);
        LockdownServer lockdown = new LockdownServer(0);
        // The stub lockdown answers these as the phone's version and model.
        lockdown.properties.put("ProductVersion", "12.1");
        lockdown.properties.put("ProductType", "iPhone10,4");
        UsbmuxdServer mux = new UsbmuxdServer(0);
        // Set before any usbmux connection is opened here, so every tunnel reaches this stub
        // usbmuxd and not a real one.
        MuxEndpoint.DEFAULT_PORT = mux.start();
        IosDeviceRegistry registry = IosDeviceRegistry.getInstance();
        IosDevice device = new IosDevice(new DeviceInfo("phone", SERIAL, DeviceType.IOS_APP).withHost("usb"));
        device.setAutomated(true);
        // Registered with the DeviceManager so the connect and disconnect notices below reach this
        // device.
        DeviceManager.getInstance().addDevice(device);
        // Maps the phone-side XCTest, screen and lockdown ports to the stubs' local ports; the
        // returned id is the usbmux device id used if the phone has to be handed over.
        int muxId = mux.attach(SERIAL, Map.of(Port.XCTEST.getPort(), agent.start(), Port.XCTEST_IMAGES.getPort(), agent.startScreen(0),
                Port.LOCKDOWN.getPort(), lockdown.start())).id;
        com.torlelin.image.agent.iphone.iosbridge.IosDevice phone;
        try {
            // Gives the registry 1.5 s to find the phone by itself before falling back.
            if (waitFor(() -> registry.findDeviceBySerial(SERIAL) != null, 1500)) {
                phone = registry.findDeviceBySerial(SERIAL);
            } else {
                // The registry listens to another usbmuxd (one per JVM): the phone is handed over as it would.
                phone = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(muxId, 0, SERIAL, 0);
                // Points the bridge at the stub usbmuxd on loopback.
                phone.setHost("127.0.0.1", MuxEndpoint.DEFAULT_PORT, false);
                registry.getDevices().add(phone);
                DeviceManager.getInstance().notifyIosDeviceConnected(phone);
            }
            // A copy that is never reassigned, because the lambda below cannot capture phone,
            // which is assigned in two branches.
            com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge = phone;
            assertTrue(waitFor(() -> device.getIosBridge() == bridge), "the device did not get the phone's bridge");

            // These arguments reach the agent as a tap at (200, 115), which the next assertion
            // checks in the raw JSON.
            device.performSwipe(null, -1, 200, 115, 1, false, 100);
            device.performGesture("hello", null, -1, false, 0, 0);

            assertTrue(agent.getReceived().stream().anyMatch(c -> c.contains("\"tap\"") && c.contains("\"x\":200") && c.contains("\"y\":115")),
                    agent.getReceived().toString());
            assertTrue(agent.getReceived().stream().anyMatch(c -> c.contains("\"type\"") && c.contains("hello")), agent.getReceived().toString());
            // Text with a {key} token goes key by key.
            device.performGesture("ok{enter}", null, -1, false, 0, 0);
            // Plain text goes in one type command, while text with a token goes one key per
            // command, {enter} as "\n".
            List<String> typed = agent.getReceived().stream().filter(c -> c.contains("\"command\":\"type\""))
                    .map(c -> JsonParser.parseString(c).getAsJsonObject().get("string").getAsString()).collect(Collectors.toList());
            assertEquals(List.of("hello", "o", "k", "\n"), typed);
            // The XCTest dump, searched as elements are: the field holds the typed text, the button is where the agent has it.
            DumpNode dump = device.getDump();
            // The stub field holds everything typed, in order: "hello" + "ok" + "\n".
            assertEquals("hellook\n", ElementFinder.getInstance().findArray("//*[@name='nameField']", dump, true, false)[0].getPropertyValue("text"));
            assertEquals(new Rectangle(140, 300, 100, 44), ElementFinder.getInstance().findArray("//*[@class='UIAButton' and @label='OK']", dump, true, false)[0].getScreenBounds());
            ArgumentMap launch = ArgumentMap.create();
            launch.put("relaunch", true);
            launch.put("instrumented", false);
            // relaunch true makes the launch reach the agent as kill_and_launch.
            device.invoke("com.example.shop", launch);
            assertTrue(agent.getReceived().stream().anyMatch(c -> c.contains("\"kill_and_launch\"") && c.contains("com.example.shop")),
                    agent.getReceived().toString());

            // The screen arrives over the separate image port, so it is polled for.
            assertTrue(waitFor(() -> device.getAgentInfo().getScreenImage(false) != null), "no screen from the phone");
            assertEquals(375, device.getScreen(false).getImage().getWidth());

            // Removed from the registry before the disconnect notice, which then takes the device
            // offline.
            registry.getDevices().remove(phone);
            DeviceManager.getInstance().notifyIosDeviceDisconnected(phone);
            assertEquals(DeviceStatus.Offline, device.getStatus());
        } finally {
            // Removes by serial because phone may be the registry's own or the hand-built one; the
            // registry and DeviceManager stay alive for the whole JVM.
            registry.getDevices().removeIf(d -> SERIAL.equals(d.getSerialNumber()));
            device.close();
            DeviceManager.getInstance().removeDevice(device);
            mux.stop();
            agent.stop();
            lockdown.stop();
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 5000);
    }

    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Polls every 50 ms for at most ms / 50 rounds; 1500 ms gives 30 checks.
        for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more, so the result reflects the state at the deadline.
        return condition.getAsBoolean();
    }
}
