package com.torlelin.image.agent.iphone.iosbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.usbmuxd.UsbmuxdServer;

class IosDeviceRegistryTest {

    @Test
    void devicesEnterAndLeaveTheRegistryAsUsbmuxReportsThem(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosregistrytest");
        UsbmuxdServer mux = new UsbmuxdServer(0);
        MuxEndpoint.DEFAULT_PORT = mux.start();
        try {
            UsbmuxdServer.Device device = mux.attach("00008030ABCDEF");
            IosDeviceRegistry registry = IosDeviceRegistry.getInstance();
            assertTrue(waitFor(() -> registry.findDeviceBySerial("00008030ABCDEF") != null));
            IosDevice found = registry.findDeviceBySerial("00008030ABCDEF");
            assertEquals(device.id, found.getDeviceId());
            assertEquals("127.0.0.1:" + MuxEndpoint.DEFAULT_PORT, found.getHostAndPort());

            mux.detach(device.id);
            assertTrue(waitFor(() -> registry.findDeviceBySerial("00008030ABCDEF") == null));
            assertNull(registry.findDevice(device.id, "127.0.0.1", MuxEndpoint.DEFAULT_PORT));
        } finally {
            IosDeviceRegistry.getInstance().close();
            mux.stop();
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
