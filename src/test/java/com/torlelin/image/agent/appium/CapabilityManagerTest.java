package com.torlelin.image.agent.appium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.StubDevice;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The studio's capability editor model: what the capabilities panel edits is what the recorder starts with. */
class CapabilityManagerTest {

	@Test
	void editsOfTheSelectedAppSurviveReselectionAndShapeTheRecordedStart() {
		AppConfiguration.init("capabilitytest");
		StubDevice device = new StubDevice("cap-1");
		List<Capabilities> applied = new ArrayList<>();
		// MANAGER is shared; this test replaces its listener and device.
		CapabilityManager manager = CapabilityManager.MANAGER;
		manager.setListener((capabilities, enabled) -> applied.add(capabilities));
		manager.setDevice(() -> device);
		AppPackage app = new AppPackage();
		app.setName("com.example.notes");

		manager.applicationSelected(app);
		assertEquals(AppKind.APP, applied.get(0).getAppKind());
		manager.updateCapability(CapabilityKey.INSTRUMENT, true);
		// Reselecting the same app hands back the same Capabilities object, so the INSTRUMENT edit
		// survives.
		manager.applicationSelected(app);
		assertSame(applied.get(0), applied.get(1));
		assertTrue(manager.isCapabilityEnabled(app, CapabilityKey.INSTRUMENT));

		// The recorded start is setDevice with the device info, then launch with the app and the
		// instrument flag, here "true".
		List<Command2> start = manager.getReports(null);
		assertEquals(2, start.size());
		assertEquals("setDevice", start.get(0).getMethod());
		assertEquals(device.getDeviceInfo().toString(), start.get(0).getParameters().get(0).getValue());
		assertEquals("launch", start.get(1).getMethod());
		assertEquals(app.toString(), start.get(1).getParameters().get(0).getValue());
		assertEquals("true", start.get(1).getParameters().get(1).getValue());
	}
}
