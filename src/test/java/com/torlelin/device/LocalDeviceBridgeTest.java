package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.android.AndroidDevice;

import org.junit.jupiter.api.Test;

import stubs.adb.AdbStandIn;
import stubs.adb.StandInDevice;

class LocalDeviceBridgeTest {

	@Test
	void devicesFollowWhatTheAdbServerReports() throws Exception {
		AdbStandIn adb = AdbStandInFixture.start();
		adb.add(new StandInDevice("registry-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// A device counts only once it is both listed and online.
		assertTrue(waitFor(() -> find(bridge, "registry-1") != null && find(bridge, "registry-1").isOnline()));
		assertEquals("127.0.0.1:5037", bridge.getBridgeAddress());
		assertEquals("StandIn", find(bridge, "registry-1").getProperty("ro.product.model"));

		adb.setState("registry-1", "unauthorized");
		// Unauthorized keeps the device listed but not online; only removal takes it off the list.
		assertTrue(waitFor(() -> !find(bridge, "registry-1").isOnline()));

		adb.remove("registry-1");
		assertTrue(waitFor(() -> find(bridge, "registry-1") == null));
	}

	@Test
	void eventCaptureStartsOnADeviceThatHadNone() throws Exception {
		AdbStandInFixture.start().add(new StandInDevice("events-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "events-1") != null && find(bridge, "events-1").isOnline()));
		// the stand-in has no getevent, so the capture ends at once with no input events
		AndroidDevice device = find(bridge, "events-1");
		device.startEventCapture();
		// With no events the output is an empty string, not null.
		assertEquals("", device.readEventOutput());
	}
}
