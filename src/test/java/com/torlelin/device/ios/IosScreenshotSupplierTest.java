package com.torlelin.device.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudAgentStandIn;
import stubs.ios.valeria.ValeriaServer;

/** The screen of a cloud iOS device: metadata from the agent, then the caster's frames through the agent's tunnel. */
@Timeout(60)
class IosScreenshotSupplierTest {

    @Test
    void cloudDeviceScreenArrivesThroughTheAgent(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("iosvaleriatest");
        ValeriaServer valeria = new ValeriaServer(0, 200, 300, 40, Color.BLUE);
        valeria.start();
        CloudAgentStandIn agent = new CloudAgentStandIn(0);
        // The agent is handed the caster's devices service, so both the metadata and the tunnel
        // lead to the caster.
        agent.setIosDevicesService(valeria.devicesService());
        agent.start();
        // The initializer block sets the agent address while the info is being built, before the
        // device or supplier reads it.
        DeviceInfo info = new DeviceInfo("cloudphone", "CLOUD0001", "iOS") {
            {
                setRemoteAgent("127.0.0.1:" + agent.getPort());
            }
        };
        com.torlelin.image.agent.iphone.IosDevice device = new com.torlelin.image.agent.iphone.IosDevice(info);
        // Registered with the shared DeviceManager and removed in finally, so no other test sees
        // this device.
        DeviceManager.getInstance().addDevice(device);
        IosScreenshotSupplier supplier = null;
        try {
            BlockingQueue<BufferedImage> screens = new LinkedBlockingQueue<>();
            // 400x600 is the size the frames are scaled to, as the width and height assertions
            // check.
            supplier = IosScreenshotSupplier.getInstance(info, new Dimension(400, 600));
            // null tells that the stream has ended
            supplier.setListener(image -> {
                if (image != null) {
                    screens.add(image);
                }
            });
            // A bounded poll makes a missing stream fail the assertion instead of running into the
            // class @Timeout.
            BufferedImage screen = screens.poll(10, TimeUnit.SECONDS);
            assertNotNull(screen);
            // scaled to the size the device has; the plain blue screen survives JPEG
            assertEquals(400, screen.getWidth());
            assertEquals(600, screen.getHeight());
            // (200, 300) is the centre of the 400x600 frame. The colour check uses ranges because
            // JPEG shifts exact values.
            Color c = new Color(screen.getRGB(200, 300));
            assertTrue(c.getBlue() > 200 && c.getRed() < 50 && c.getGreen() < 50, c.toString());
            // the stream settings of the device go into the screen request, with the agent's quality
            assertEquals("quality=40 scaleX=" + device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION)
                    + " scaleY=" + device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD)
                    + " requestLength=" + device.transform(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT),
                    valeria.getRequests().get(0).replaceAll(" refresh=.*", ""));
        } finally {
            // supplier is still null if getInstance threw.
            if (supplier != null) {
                supplier.close();
            }
            // The supplier is closed before the agent and the caster stop, so it does not lose its
            // stream mid-read.
            DeviceManager.getInstance().removeDevice(device);
            agent.stop();
            valeria.stop();
        }
    }
}
