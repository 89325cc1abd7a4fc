package com.torlelin.image.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.StubDevice;
import com.torlelin.imagestudio.model.AppConfiguration;
import imagestudio.panels.DeviceWindow;
import imagestudio.panels.PanelRegistry;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The manual report recorder (under Xvfb): the commands of the active window's device become steps with their screens. */
class ReportRecorderTest {

	@Test
	void commandsOfTheActiveWindowsDeviceBecomeSteps(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("reportrecordertest");
		ReportRecorder recorder = ReportRecorder.getInstance();
		SwingUtilities.invokeAndWait(() -> recorder.setView(new ReportDialog(null)));
		StubDevice device = new StubDevice("report-1");
		// the device window the user works in
		DeviceWindow window = (DeviceWindow) Proxy.newProxyInstance(DeviceWindow.class.getClassLoader(),
				new Class<?>[] { DeviceWindow.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getDevice":
						return device;
					case "equals":
						return p == a[0];
					case "hashCode":
						return System.identityHashCode(p);
					default:
						return null;
					}
				});
		PanelRegistry.getInstance().register(window);
		try {
			recorder.startRecording();
		} finally {
			PanelRegistry.getInstance().unregister(window);
		}
		assertSame(recorder.getModel(), recorder.getView().getContentPanel().getTable().getModel());
		BufferedImage screen = new BufferedImage(48, 80, BufferedImage.TYPE_INT_RGB);
		assertTrue(recorder.reportCommand(device, "Home", screen) >= 0);
		assertTrue(recorder.reportCommand(device, "Back", screen) >= 0);

		List<TestStep> rows = recorder.getModel().getRows();
		assertEquals(2, rows.size());
		assertEquals("Home", rows.get(0).getDescription());
		assertEquals("Back", rows.get(1).getDescription());
		assertEquals("Swipe left: 90", recorder.describeSwipe(new Point(100, 200), new Point(10, 210)));
		recorder.stopRecording();
	}
}
