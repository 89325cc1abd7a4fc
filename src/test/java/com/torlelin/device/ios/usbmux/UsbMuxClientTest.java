package com.torlelin.device.ios.usbmux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.device.PortNotFoundOnDeviceException;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.ios.usbmuxd.UsbmuxdServer;

/**
 * Each test gets its own stub usbmuxd, which stands in for the device connection.
 */
@Timeout(60)
class UsbMuxClientTest {
    UsbmuxdServer mux;
    int defaultPort;

    @BeforeEach
    void start() throws Exception {
        mux = new UsbmuxdServer(0);
        defaultPort = MuxEndpoint.DEFAULT_PORT;
        // DEFAULT_PORT is a static field. It is saved here and restored after each test, so other
        // tests see the value they expect.
        MuxEndpoint.DEFAULT_PORT = mux.start();
    }

    @AfterEach
    void stop() throws Exception {
        MuxEndpoint.DEFAULT_PORT = defaultPort;
        mux.stop();
    }

    @Test
    void devicesAttachAndDetachAsUsbmuxReportsThem() throws Exception {
        // Listener calls come on the client's thread, and this queue hands them to the test
        // thread. A poll that times out returns null, so the assertion fails instead of hanging.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        UsbMuxClient client = new UsbMuxClient(new DeviceEventListener() {
            public void onDeviceAttached(UsbMuxClient c, UsbDeviceInfo info) {
                events.add("attached " + info.getSerialNumber() + " " + info.getDeviceId());
            }

            public void onDeviceDetached(UsbMuxClient c, Integer deviceId) {
                events.add("detached " + deviceId);
            }

            public void onListenerClosed(UsbMuxClient c) {
                events.add("closed");
            }
        });
        try {
            UsbmuxdServer.Device device = mux.attach("00008030abcdef");
            assertEquals("attached 00008030abcdef " + device.id, events.poll(5, TimeUnit.SECONDS));
            mux.detach(device.id);
            assertEquals("detached " + device.id, events.poll(5, TimeUnit.SECONDS));
        } finally {
            client.close();
        }
        assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void connectTunnelsToTheDevicePortAndRefusesAClosedOne() throws Exception {
        // A loopback socket with a backlog of one stands in for the service on the device.
        try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            UsbmuxdServer.Device device = mux.attach("00008030abcdef");
            // The device's XCTest port is forwarded to the local service's port.
            device.services.put(Port.XCTEST.getPort(), service.getLocalPort());

            FixedPortMuxConnection tunnel = new FixedPortMuxConnection("127.0.0.1", Port.XCTEST, Port.XCTEST.getPort(), device.id);
            tunnel.getSocket().getOutputStream().write("ping\n".getBytes());
            try (Socket accepted = service.accept()) {
                byte[] got = new byte[5];
                // readFully waits for exactly the five bytes of "ping\n".
                new DataInputStream(accepted.getInputStream()).readFully(got);
                assertEquals("ping\n", new String(got));
            }
            tunnel.close();

            // No service is mapped for the UI port, so opening a tunnel to it must fail.
            assertThrows(PortNotFoundOnDeviceException.class,
                    () -> new FixedPortMuxConnection("127.0.0.1", Port.UI, Port.UI.getPort(), device.id));
        }
    }
}
