package com.torlelin.image.agent.iphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.jailbreak.DisplayServer;
import stubs.ios.usbmuxd.UsbmuxdServer;

/** The jailbroken device: its display server is reached through usbmux on the first use. */
@Timeout(60)
class IosDeviceTest {

    private DisplayServer display;
    private UsbmuxdServer mux;
    /**
     * DEFAULT_PORT is a static field that the setup overwrites; it is saved here so teardown can
     * restore it for other tests.
     */
    private int defaultPort;
    private com.torlelin.image.agent.iphone.iosbridge.IosDevice phone;
    private IosDevice device;

    @BeforeEach
    void attach(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosjailbreaktest");
        display = new DisplayServer(0, 320, 480);
        mux = new UsbmuxdServer(0);
        defaultPort = MuxEndpoint.DEFAULT_PORT;
        MuxEndpoint.DEFAULT_PORT = mux.start();
        // The phone as the usbmux registry knows it.
        phone = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(
                mux.attach("JB0001", Map.of(Port.JAILBREAK.getPort(), display.start())).id, 0, "JB0001", 0);
        phone.setHost("127.0.0.1", MuxEndpoint.DEFAULT_PORT, false);
        IosDeviceRegistry.getInstance().getDevices().add(phone);
        device = new IosDevice(new DeviceInfo("jb", "JB0001", "iOS").withHost("usb"));
        DeviceManager.getInstance().addDevice(device);
    }

    @AfterEach
    void detach() throws Exception {
        device.close();
        DeviceManager.getInstance().removeDevice(device);
        IosDeviceRegistry.getInstance().getDevices().remove(phone);
        MuxEndpoint.DEFAULT_PORT = defaultPort;
        mux.stop();
        display.stop();
    }

    @Test
    void clickReachesTheDisplayServerAndItsScreenComesBack() throws Exception {
        device.performSwipe(null, 0, 100, 200, 1, true, 100);
        // The touch ends at (100,200) on the display server; the received log is printed if it
        // never arrives.
        assertTrue(waitFor(() -> display.getReceived().contains("TouchEnd 100,200")), display.getReceived().toString());
        // The display server blackens the touched spot, so a black pixel shows the grabbed screen
        // is fresh after the touch.
        assertTrue(waitFor(() -> (device.grabScreen(false).getImage().getRGB(100, 200) & 0xffffff) == 0), "the touched spot turns black");
        // RGB565 white, widened by the reader (5 and 6 bits times 8 and 4)
        assertEquals(0xf8fcf8, device.grabScreen(false).getImage().getRGB(10, 10) & 0xffffff);
    }

    @Test
    void typedTextReachesTheDisplayServerWhole() throws Exception {
        // Plain text is sent whole, as one KeySend of "hello".
        device.performGesture("hello", null, 0, false, 0, 0);
        // the character right after a token is typed too
        device.performGesture("{portrait}a", null, 0, false, 0, 0);
        // 'a' is key code 97; it follows the {portrait} token and must not be dropped with it.
        assertTrue(waitFor(() -> display.getReceived().contains("KeySend key 97")), display.getReceived().toString());
        assertTrue(display.getReceived().contains("KeySend hello"), display.getReceived().toString());
    }

    @Test
    void aDeviceThatCannotBeConnectedShowsTheDisconnectedScreen() throws Exception {
        // The first grab makes the connection; closing the device and stopping the display leaves
        // nothing to reconnect to.
        device.grabScreen(false);
        device.close();
        display.stop();
        DeviceFrame frame = device.grabScreen(false);
        // Index −1 marks the disconnected screen, which keeps the display's 320 width learned
        // before the disconnect.
        assertEquals(-1, frame.getIndex());
        assertEquals(320, frame.getImage().getWidth());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then checks once more so that the last state
     * decides the result.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
