package com.torlelin.device.android;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.adb.StandInDevice;

@Timeout(60)
class ScreenSessionTest {

	@Test
	void framesFromTheDeviceScreenSocketBecomeImages() throws Exception {
		AdbStandInFixture.start().add(new StandInDevice("screen-1", 320, 480));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "screen-1") != null && find(bridge, "screen-1").isOnline()));
		AndroidDevice device = find(bridge, "screen-1");
		// The trailing & lets the shell return while the agent keeps serving its screen socket on
		// device port 9100.
		device.executeShell("uiautomator runtest UIAutomator.jar -c com.torlelin.uiautomator.UIExecutor -e screenServerPort 9100 &", 5000L);
		int local;
		// Binding port 0 and closing again yields a local port for the forward.
		try (ServerSocket free = new ServerSocket(0)) {
			local = free.getLocalPort();
		}
		// Frames sent to the local port come from the agent's port 9100 on the device.
		device.createForward(local, 9100);

		// The logger does nothing; only the session's image reading is checked.
		DeviceLogger reporter = new DeviceLogger() {
			public void logMessage(String msg) {
			}

			public void logEvent(String eventType, String message, String reportMsg) {
			}

			public void logException(String general, String onDevice, Exception e) {
			}

			public void logDetails(String msg, String value) {
			}

			public void setDebugMode(boolean debugmode) {
			}
		};
		ScreenSession session = new ScreenSession(new Socket("127.0.0.1", local), 0, null, reporter, null);
		BufferedImage image = session.readImage();
		session.stop();
		assertNotNull(image);
		assertEquals(320, image.getWidth());
		assertEquals(480, image.getHeight());
		// The screen is expected in full 320x480 size, with an opaque white pixel at (10, 10).
		assertEquals(0xffffffff, image.getRGB(10, 10));
	}

	@Test
	void aFailedPushIsADeviceInteractionError() throws Exception {
		AdbStandInFixture.start().add(new StandInDevice("push-1", 320, 480));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "push-1") != null && find(bridge, "push-1").isOnline()));
		InternalException e = Assertions.assertThrows(InternalException.class,
				() -> find(bridge, "push-1").pushFile("/no/such/local.apk", "/data/local/tmp/a.apk"));
		assertEquals(InternalException.DEVICE_INTERACTION, e.getCauseId());
	}
}
