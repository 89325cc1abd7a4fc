package com.torlelin.image.agent.iphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ControlWindow;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.actions.DeviceActions;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.jailbreak.DisplayServer;
import stubs.ios.usbmuxd.UsbmuxdServer;

/**
 * The jailbroken device's window: Open Device shows it bound to the phone; once connected the
 * phone's screen fills it, and its power button presses the phone's lock key.
 */
@Timeout(60)
class IPhoneDeviceWindowTest {

    @Test
    void openDeviceShowsTheScreenAndPowerPressesTheLockKey(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iphonewindowtest");
        // as the studio's start sets it, behind the licence check
        LicenseManager3.setCurrentLicense(new PadlockLicense());
        // The licence is validated before the window opens, as at the studio's start.
        LicenseManager3.getCurrentLicense().validateLicense(false);
        // The drivers must be registered before openDevice can choose one for the iOS device.
        DeviceDriverRegistry.registerDrivers();
        DisplayServer display = new DisplayServer(0, 320, 480);
        UsbmuxdServer mux = new UsbmuxdServer(0);
        // start returns the port the mux took, and the usbmux clients then connect to it.
        MuxEndpoint.DEFAULT_PORT = mux.start();
        // The phone is attached with its jailbreak port mapped to the display server's port.
        com.torlelin.image.agent.iphone.iosbridge.IosDevice phone = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(
                mux.attach("JBWIN1", Map.of(Port.JAILBREAK.getPort(), display.start())).id, 0, "JBWIN1", 0);
        phone.setHost("127.0.0.1", MuxEndpoint.DEFAULT_PORT, false);
        IosDeviceRegistry.getInstance().getDevices().add(phone);
        // The agent device is tied to the registry's phone through the shared serial "JBWIN1".
        IosDevice device = new IosDevice(new DeviceInfo("jbwindow", "JBWIN1", "iOS").withHost("usb"));
        DeviceManager.getInstance().addDevice(device);
        try {
            assertTrue(DeviceActions.openDevice("jbwindow", null, false));
            ControlWindow window = device.getScreenState();
            // On failure, the message shows which window was given instead.
            assertTrue(window instanceof IPhoneDeviceWindow, String.valueOf(window));
            IPhoneDeviceWindow frame = (IPhoneDeviceWindow) window;
            assertTrue(window.isVisible());
            // the command the agent runs shows in the window's status line
            window.setStatusMessage("Click OK");
            assertEquals("Click OK", frame.statusBar.getText());
            // the first touch connects to the phone's display server; its screen then fills the window
            device.performSwipe(null, 0, 100, 200, 1, true, 100);
            assertTrue(waitFor(() -> frame.isSized() && frame.screenPanel.getImageSize() != null), "no screen in the window");
            // The area is compared, so the full 320x480 image passes in either orientation.
            assertEquals(320 * 480, frame.screenPanel.getImageSize().width * frame.screenPanel.getImageSize().height);

            // The power button is found by its "Power" tooltip.
            AbstractButton power = find(frame.getContentPane(), "Power");
            // The click runs on the Swing event thread, and the call waits until it has run.
            SwingUtilities.invokeAndWait(power::doClick);
            // One press must send both the key down and the key up.
            assertTrue(waitFor(() -> display.getReceived().contains("LockDown") && display.getReceived().contains("LockUp")),
                    display.getReceived().toString());
        } finally {
            // The device is closed and unregistered before its servers stop.
            device.close();
            DeviceManager.getInstance().removeDevice(device);
            IosDeviceRegistry.getInstance().getDevices().remove(phone);
            mux.stop();
            display.stop();
        }
    }

    /**
     * This searches the nested components depth-first and returns the first button with the
     * tooltip, or null when there is none.
     */
    private static AbstractButton find(Container c, String tip) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && tip.equals(((AbstractButton) child).getToolTipText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = find((Container) child, tip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * It polls up to 100 times at 50 ms (about 5 s), then checks once more so the result reflects
     * the final state.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
