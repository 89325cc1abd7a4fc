/*
 * Tests IosDeviceRegistry in two ways. In the first, a local UsbmuxdServer reports devices
 * attaching and detaching, and a UsbMuxClient with a MuxEventHandler passes those reports to the
 * registry singleton. In the second, two threads add and remove entries on the registry's shared
 * bridge list at the same time. Each test points java.io.tmpdir at a JUnit folder and calls
 * AppConfiguration.init before it touches the registry. Registry updates arrive asynchronously, so
 * the test polls for them through waitFor.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.UsbMuxClient;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.usbmuxd.UsbmuxdServer;

@Timeout(60)
class IosDeviceRegistryTest {

    /** The registry listens to usbmuxd through a UsbMuxClient with its MuxEventHandler, as it does for each mux host. */
    @Test
    void devicesEnterAndLeaveTheRegistryAsUsbmuxReportsThem(@TempDir File settings) throws Exception {
        // The property is set before AppConfiguration.init, so everything that reads the temp
        // directory from then on sees the JUnit folder.
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosregistrytest");
        IosDeviceRegistry registry = IosDeviceRegistry.getInstance();
        UsbmuxdServer mux = new UsbmuxdServer(0);
        int defaultPort = MuxEndpoint.DEFAULT_PORT;
        // The server was asked for port 0 and start() returns the port it actually bound. That
        // port replaces the static default before the client is constructed. The old value is kept
        // in defaultPort and put back in finally, because the field is global to the whole test
        // run.
        MuxEndpoint.DEFAULT_PORT = mux.start();
        UsbMuxClient client = new UsbMuxClient(new MuxEventHandler(registry, false));
        try {
            UsbmuxdServer.Device device = mux.attach("00008030ABCDEF");
            // Attach events reach the registry on another thread, so the test polls for up to
            // about 5 seconds instead of looking the device up at once.
            assertTrue(waitFor(() -> registry.findDeviceBySerial("00008030ABCDEF") != null));
            IosDevice found = registry.findDeviceBySerial("00008030ABCDEF");
            assertEquals(device.id, found.getDeviceId());
            assertEquals("127.0.0.1:" + client.getPort(), found.getHostAndPort());

            // The same serial reported again (another connection of the device) updates the known entry.
            UsbmuxdServer.Device again = mux.attach("00008030ABCDEF");
            // A second attach gets a new id. The expectation is that the existing IosDevice object
            // takes that id, not that a second object is created, which assertSame confirms on the
            // next line.
            assertTrue(waitFor(() -> found.getDeviceId() == again.id));
            assertSame(found, registry.findDeviceBySerial("00008030ABCDEF"));

            mux.detach(again.id);
            assertTrue(waitFor(() -> registry.findDeviceBySerial("00008030ABCDEF") == null));
            // After detach, the lookup by id, host and port must fail as well as the lookup by
            // serial.
            assertNull(registry.findDevice(again.id, "127.0.0.1", client.getPort()));
        } finally {
            // The client is closed first and the default port restored before the server stops.
            // This cleanup runs even when an assertion fails.
            client.close();
            MuxEndpoint.DEFAULT_PORT = defaultPort;
            mux.stop();
        }
    }

    /** Two devices open and close their bridges at once, each under its own lock, as IosDevice does. */
    @Test
    void bridgesOpenedAndClosedByTwoDevicesAtOnceKeepTheListWhole(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosregistrytest");
        List<MuxConnection> bridges = IosDeviceRegistry.getInstance().getBridges();
        Runnable openAndClose = () -> {
            MuxConnection bridge = new MuxConnection() {
                @Override
                protected int getBridgePort() {
                    return 0;
                }
            };
            // Each task adds and then removes the same bridge object 200000 times. A lost update
            // would leave an element in the list, and an exception from either thread would
            // surface from get() as an ExecutionException.
            for (int i = 0; i < 200000; i++) {
                bridges.add(bridge);
                bridges.remove(bridge);
            }
        };
        // runAsync schedules both tasks on the common ForkJoinPool, so they can run at the same
        // time on two threads.
        CompletableFuture<Void> first = CompletableFuture.runAsync(openAndClose);
        CompletableFuture<Void> second = CompletableFuture.runAsync(openAndClose);
        CompletableFuture.allOf(first, second).get();
        assertTrue(bridges.isEmpty(), "bridges left: " + bridges);
    }

    /**
     * Checks the condition up to 100 times, 50 ms apart, which is about 5 seconds. It then returns
     * one last evaluation, so a condition that turns true during the final sleep still passes.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
