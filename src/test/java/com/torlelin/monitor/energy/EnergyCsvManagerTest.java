package com.torlelin.monitor.energy;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceType;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.adb.StandInDevice;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class EnergyCsvManagerTest {

	/** What the agent's energy monitoring of an app on an Android device collects for its CSV export. */
	@Test
	void theAppsEnergySamplesBecomeItsCsvBlock() throws Exception {
		AppConfiguration.init("energytest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		AdbStandInFixture.start().add(new StandInDevice("energy-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// The device handler is only created once the device shows as online.
		assertTrue(waitFor(() -> find(bridge, "energy-1") != null && find(bridge, "energy-1").isOnline()));
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "energy-1"));
		DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor("energy-1");
		monitor.configure(DeviceType.ANDROID, false);
		HashMap<String, String> raw = new HashMap<>();
		raw.put("wifi:com.example.app", "2");
		raw.put("screen:com.example.app", "5");
		raw.put("rest:com.example.app", "1");
		// The app's wifi, screen and rest values are 2, 5 and 1, so the expected total is 2+5+1 =
		// 8.
		monitor.accept(raw);

		EnergyCsvManager energy = new EnergyCsvManager(device);
		energy.startEnergyMonitoring("com.example.app");
		// Waits for the package line, the header and at least one data row.
		assertTrue(waitFor(() -> energy.getCsvData().split(System.lineSeparator()).length >= 3), energy.getCsvData());
		String[] lines = energy.getCsvData().split(System.lineSeparator());
		// cleanupAll empties the CSV data, so the lines are captured before it.
		energy.cleanupAll();
		assertEquals("", energy.getCsvData());

		assertEquals("com.example.app", lines[0]);
		assertEquals("timestamp,energy.WiFi,energy.screen,energy.rest_system_units,energy.total_usage", lines[1]);
		assertTrue(lines[2].endsWith(",2.0,5.0,1.0,8.0"), lines[2]);
	}
}
