package com.torlelin.device.screen;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.StubDevice;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A device's screen panel: frames the device sends are turned upright and fitted, clicks map back to device pixels. */
class DevicePanelTest {

	@Test
	@Timeout(30)
	void framesAreFittedToThePanelAndPointsMapBack(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicepaneltest");
		StubDevice device = new StubDevice("screen-1");
		// A fixed target size keeps the fitting independent of the real screen.
		DevicePanel screen = new DevicePanel(device) {
			@Override
			protected Dimension getTargetSize() {
				return new Dimension(240, 400);
			}
		};
		screen.enable();
		try {
			// The panel connects asynchronously, so the test waits for it.
			assertTrue(waitFor(screen::isConnected));
			// A 480x800 frame halves to 240x400. Panel point (100,200) therefore maps back to
			// device point (200,400).
			ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB), 1, device));
			assertEquals(new Dimension(240, 400), screen.getPanel().getSize());
			assertEquals(new Point(200, 400), screen.rotatePoint(new Point(100, 200)));

			// a landscape frame is shown upright
			ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB), 2, device));
			assertEquals(new Dimension(240, 400), screen.getPanel().getSize());
			// The upright frame maps (100,200) to (200,400). In the 800x480 device frame that
			// point becomes (400, 480-200=280).
			assertEquals(new Point(400, 280), screen.rotatePoint(new Point(100, 200)));
		} finally {
			screen.shutDown();
		}
		// After shutDown the panel keeps no scaled image.
		assertNull(screen.getScaledImage());
	}
}
