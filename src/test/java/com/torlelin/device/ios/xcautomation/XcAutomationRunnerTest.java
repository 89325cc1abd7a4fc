package com.torlelin.device.ios.xcautomation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.usbmuxd.UsbmuxdServer;
import stubs.ios.xctest.XcTestAgentServer;

class XcAutomationRunnerTest {

    /**
     * A USB device's XCTest agent, reached through the usbmux tunnel to its port 6670 as by a runner
     * that is already up (connect.to.palx); simulators are refused off macOS.
     */
    @Test
    void tapTypeAndDumpReachTheXcTestAgentThroughUsbmux(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        System.setProperty("connect.to.palx", "true");
        AppConfiguration.init("iosxctesttest");
        XcTestAgentServer agent = new XcTestAgentServer(0);
        UsbmuxdServer mux = new UsbmuxdServer(0);
        MuxEndpoint.DEFAULT_PORT = mux.start();
        try {
            UsbmuxdServer.Device device = mux.attach("00008030ABCDEF");
            device.services.put(Port.XCTEST.getPort(), agent.start());
            XcAutomationRunner automation = new XcAutomationRunner(new DeviceInfo("phone", "00008030ABCDEF", "iOS"), device.id);
            try {
                automation.tapAt(200, 115, false);
                automation.type("hello \"usb\"");
                String dump = automation.dump(DumpOptions.getDefaultInstance());
                assertTrue(dump.contains("label=\"nameField\" value=\"hello &quot;usb&quot;\""), dump);
            } finally {
                automation.close();
            }
        } finally {
            agent.stop();
            mux.stop();
        }
    }
}
