package com.torlelin.image.agent.appiphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ControlWindow;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.actions.DeviceActions;
import imagestudio.panels.buttons.DeviceKeyButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.lockdown.LockdownServer;
import stubs.ios.usbmuxd.UsbmuxdServer;
import stubs.ios.xctest.XcTestAgentServer;

/**
 * The iOS device window: Open Device shows it bound to the phone, the phone's screen fills it, its
 * home key reaches the phone, and Inspect shows the phone's elements (object spy).
 */
@Timeout(60)
class IPhoneDevicePanelTest {
    /**
     * The same serial names the device, the multiplexer's attachment and the registry lookup.
     */
    static final String SERIAL = "00008020AABBCC11";

    @Test
    void openDeviceShowsTheWindowWithThePhonesScreenAndKeys(@TempDir File settings) throws Exception {
        // Set before AppConfiguration.init, so its files go to this test's folder.
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        System.setProperty("connect.to.palx", "true");
        AppConfiguration.init("iphonepaneltest");
        // as the studio's start sets it, behind the licence check
        LicenseManager3.setCurrentLicense(new PadlockLicense());
        LicenseManager3.getCurrentLicense().validateLicense(false);
        DeviceDriverRegistry.registerDrivers();
        // Port 0 lets each server take a free port; the port each start() returns is what the
        // device is wired to.
        XcTestAgentServer agent = new XcTestAgentServer(0);
        LockdownServer lockdown = new LockdownServer(0);
        lockdown.properties.put("ProductVersion", "12.1");
        lockdown.properties.put("ProductType", "iPhone10,4");
        UsbmuxdServer mux = new UsbmuxdServer(0);
        // The static default is set before the device and the registry connect, so they reach this
        // multiplexer.
        MuxEndpoint.DEFAULT_PORT = mux.start();
        IosDevice device = new IosDevice(new DeviceInfo("panelphone", SERIAL, DeviceType.IOS_APP).withHost("usb"));
        device.setAutomated(true);
        DeviceManager.getInstance().addDevice(device);
        // The phone's service ports are mapped to the ports the test servers actually bound.
        int muxId = mux.attach(SERIAL, Map.of(Port.XCTEST.getPort(), agent.start(), Port.XCTEST_IMAGES.getPort(), agent.startScreen(0),
                Port.LOCKDOWN.getPort(), lockdown.start())).id;
        IosDeviceRegistry registry = IosDeviceRegistry.getInstance();
        com.torlelin.image.agent.iphone.iosbridge.IosDevice phone;
        // If the registry does not discover the phone through the multiplexer within 1500 ms, the
        // test builds the bridge itself and announces it, as discovery would.
        if (waitFor(() -> registry.findDeviceBySerial(SERIAL) != null, 1500)) {
            phone = registry.findDeviceBySerial(SERIAL);
        } else {
            phone = new com.torlelin.image.agent.iphone.iosbridge.IosDevice(muxId, 0, SERIAL, 0);
            phone.setHost("127.0.0.1", MuxEndpoint.DEFAULT_PORT, false);
            registry.getDevices().add(phone);
            DeviceManager.getInstance().notifyIosDeviceConnected(phone);
        }
        try {
            // The lambda needs an effectively final copy.
            com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge = phone;
            // The window needs the bridge, so opening waits until the device holds this exact
            // object.
            assertTrue(waitFor(() -> device.getIosBridge() == bridge, 5000), "the device did not get the phone's bridge");

            assertTrue(DeviceActions.openDevice("panelphone", null, false));
            ControlWindow window = device.getScreenState();
            assertTrue(window instanceof IPhoneDevicePanel, String.valueOf(window));
            IPhoneDevicePanel panel = (IPhoneDevicePanel) window;
            assertTrue(window.isVisible());
            assertEquals("panelphone", window.getTitle());
            // the phone's screen (375 x 667 points) reaches the window
            assertTrue(waitFor(() -> panel.isScreenReady(), 10000), "no screen in the window");
            // The image area must match the phone's screen in points: 375 * 667 = 250125.
            assertEquals(375 * 667, panel.screenView.getImageSize().width * panel.screenView.getImageSize().height);

            DeviceKeyButton home = find(panel.getContentPane(), HardwareKey.Home);
            // Only commands sent after this count can satisfy the check below.
            int before = agent.getReceived().size();
            SwingUtilities.invokeAndWait(() -> {
                // A press followed by a release, as a real click would deliver them.
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
                    home.dispatchEvent(new MouseEvent(home, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false,
                            MouseEvent.BUTTON1));
                }
            });
            assertTrue(waitFor(() -> sentSince(agent, before, "\"command\":\"home\""), 5000), agent.getReceived().toString());

            // Inspect (object spy): the phone's dump is taken and its properties shown beside the window; toggling again leaves it
            int beforeSpy = agent.getReceived().size();
            SwingUtilities.invokeAndWait(() -> panel.inspectButton.doClick());
            assertTrue(waitFor(() -> panel.propertiesDialog != null && panel.propertiesDialog.isVisible(), 10000), "no object spy");
            assertTrue(sentSince(agent, beforeSpy, "\"command\":\"dump"), agent.getReceived().toString());
            assertTrue(panel.statusBar.getText().contains("In Object Spy"), panel.statusBar.getText());
            SwingUtilities.invokeAndWait(() -> panel.spyToggle.doClick());
            // Toggling the spy off drops the dialog entirely.
            assertNull(panel.propertiesDialog);

            // opening again raises the same window
            assertTrue(DeviceActions.openDevice("panelphone", null, false));
            assertSame(window, device.getScreenState());
        } finally {
            // The registry is shared, so the phone is removed to keep other tests from finding it.
            registry.getDevices().removeIf(d -> SERIAL.equals(d.getSerialNumber()));
            device.close();
            DeviceManager.getInstance().removeDevice(device);
            mux.stop();
            agent.stop();
            lockdown.stop();
        }
        // Outside the finally block, so it runs only when the test body passed; closing must clear
        // the window.
        assertNull(device.getScreenState());
    }

    /**
     * Scans only the commands from index from onward, under the list's lock, so appends by the
     * agent while scanning do not break the view.
     */
    private static boolean sentSince(XcTestAgentServer agent, int from, String part) {
        List<String> received = agent.getReceived();
        synchronized (received) {
            return received.subList(from, received.size()).stream().anyMatch(c -> c.contains(part));
        }
    }

    /**
     * A depth-first search through nested containers; null when no button has the key.
     */
    private static DeviceKeyButton find(Container c, HardwareKey key) {
        for (Component child : c.getComponents()) {
            if (child instanceof DeviceKeyButton && ((DeviceKeyButton) child).getKey() == key) {
                return (DeviceKeyButton) child;
            }
            if (child instanceof Container) {
                DeviceKeyButton found = find((Container) child, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms, for ms / 50 rounds; for example 1500 gives 30 sleeps, then one final
     * check. Below 50 ms it checks once without sleeping.
     */
    private static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
