package com.torlelin.imagestudio.devicelog;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

class DeviceLogsTest {

	@Test
	void theDevicesLogcatReachesTheLogView(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		AdbStandInFixture.start().add(new StandInDevice("logs-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// find is called again after the null check because the device may be listed before it is
		// online; the wait needs both.
		assertTrue(waitFor(() -> find(bridge, "logs-1") != null && find(bridge, "logs-1").isOnline()));
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "logs-1"));
		try {
			device.runShellCommand("input keyevent 3");
			// The buffer is made after keyevent 3 was sent, so the first assertion also requires
			// lines logged before the buffer existed.
			LogBuffer buffer = DeviceLogs.createLogBuffer(50, device, null);
			// The second argument prints the buffer's contents if the wait runs out.
			assertTrue(waitFor(() -> buffer.getAsString().contains("I/Input(1000):keyevent 3")), buffer.getAsString());
			// logcat keeps its stream open: a line that the device logs later arrives too
			device.runShellCommand("input keyevent 4");
			assertTrue(waitFor(() -> buffer.getAsString().contains("I/Input(1000):keyevent 4")), buffer.getAsString());
			buffer.close();
		} finally {
			device.close();
		}
	}

	@Test
	void theFilterKeepsTextRegexpAndSeverityMatches() {
		// A buffer with no device: close does nothing and isRunning always says true, so only the
		// filter is exercised.
		LogBuffer buffer = new LogBuffer(null, 10) {
			@Override
			public void close() {
			}

			@Override
			public boolean isRunning() {
				return true;
			}
		};
		// Each entry is checked against the filter set when it is appended; changing the filter
		// later does not remove kept lines, so the result holds one line from each of the three
		// filters.
		buffer.setFilter("Input");
		buffer.append(new LogEntry("I/Input(1): keyevent 3", 4));
		buffer.append(new LogEntry("I/Shell(1): ls", 4));
		buffer.setFilter(">W");
		buffer.append(new LogEntry("I/Input(1): keyevent 4", 4));
		buffer.append(new LogEntry("E/Input(1): crash", 6));
		// A regular expression found anywhere in the line: "keyevent 5" matches, while "keyevent
		// 55 6" fails because $ needs the 5 at the end.
		buffer.setFilter("key.*5$");
		buffer.append(new LogEntry("I/Input(1): keyevent 5", 4));
		buffer.append(new LogEntry("I/Input(1): keyevent 55 6", 4));
		assertEquals("I/Input(1): keyevent 3\nE/Input(1): crash\nI/Input(1): keyevent 5\n", buffer.getAsString());
	}
}
