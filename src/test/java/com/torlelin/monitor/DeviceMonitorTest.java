package com.torlelin.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DeviceMonitorTest {

	/** The Android injector hands each raw sample to the device's monitor; the agent exports them as CSV. */
	@Test
	void androidSamplesAreExportedAsCsvWithTheTestState() {
		AppConfiguration.init("monitortest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		DeviceMonitor monitor = DeviceMonitorManager.getInstance().getMonitor("monitor-1");
		monitor.configure(DeviceType.ANDROID, false);
		// A test state stamped at time 0 covers every later sample, so the data row ends with
		// "release 1".
		DeviceMonitorManager.getInstance().addTestStateAt(new Date(0), "release 1");

		HashMap<String, String> raw = new HashMap<>();
		raw.put("cpu", "130");
		raw.put("mem", "300");
		raw.put("cpu:com.example.app", "4");
		raw.put("mem:com.example.app", "100");
		raw.put("cpu:android.system", "9");
		monitor.accept(raw);
		// Accepted twice. The export below still holds a single data row after the header.
		monitor.accept(raw);

		String[] lines = monitor.exportCsv(new Date(0), new ArrayList<>(Collections.singletonList("com.example.app"))).split("\n");
		assertEquals(2, lines.length, String.join("\n", lines));
		assertEquals("Date,cpu,memory,cpu-com.example.app,memory-com.example.app,TestState,", lines[0]);
		// The raw cpu value 130 comes out as 100.0, while memory 300 and the package values pass
		// through as decimals.
		assertTrue(lines[1].endsWith(",100.0,300.0,4.0,100.0,release 1,"), lines[1]);
		// Measurements for android.system are not kept in the sample.
		assertEquals(null, monitor.getLatestSample().getPackageMeasurements("android.system"));
	}
}
