package com.torlelin.device.ios.xcautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.XCTestUIElement;
import com.torlelin.imagestudio.model.AppConfiguration;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.usbmuxd.UsbmuxdServer;
import stubs.ios.xctest.XcTestAgentServer;

@Timeout(60)
class XcAutomationRunnerTest {

    /**
     * A USB device's XCTest agent, reached through the usbmux tunnel to its port 6670 as by a runner
     * that is already up (connect.to.palx); simulators are refused off macOS.
     */
    @Test
    void tapTypeAndDumpReachTheXcTestAgentThroughUsbmux(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        // The runner connects to an agent that is already up and does not start one.
        System.setProperty("connect.to.palx", "true");
        AppConfiguration.init("iosxctesttest");
        XcTestAgentServer agent = new XcTestAgentServer(0);
        UsbmuxdServer mux = new UsbmuxdServer(0);
        int defaultPort = MuxEndpoint.DEFAULT_PORT;
        // The stub usbmux replaces the default port until the finally block restores it.
        MuxEndpoint.DEFAULT_PORT = mux.start();
        try {
            UsbmuxdServer.Device device = mux.attach("00008030ABCDEF");
            // The device's XCTest port leads to the agent stub.
            device.services.put(Port.XCTEST.getPort(), agent.start());
            XcAutomationRunner automation = new XcAutomationRunner(new DeviceInfo("phone", "00008030ABCDEF", "iOS"), device.id);
            try {
                automation.tapAt(200, 115, false);
                automation.type("hello \"usb\"");
                String dump = automation.dump(DumpOptions.getDefaultInstance());
                // Read as the app device reads an XCTest dump: one root element, the typed text on the field.
                UIElement root = new Gson().fromJson(dump, XCTestUIElement.class).getAsUIElement();
                UIElement field = Arrays.stream(root.subviews).filter(e -> "nameField".equals(e.name)).findFirst().orElseThrow();
                assertEquals("UIATextField", field.clazz);
                assertEquals("hello \"usb\"", field.text);
                // The dump is passed as the failure message so that a wrong frame shows the whole
                // tree.
                assertEquals(130, (int) field.accessibilityFrame.origin.x, dump);
            } finally {
                automation.close();
            }
        } finally {
            // The port is restored first, so later tests get it back even if stopping a stub
            // throws.
            MuxEndpoint.DEFAULT_PORT = defaultPort;
            agent.stop();
            mux.stop();
        }
    }
}
