package com.torlelin.image.agent.android.adb.screen.ui;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** The object spy on an Android device's dump (run under xvfb-run). */
@Timeout(60)
class PropertiesDialogTest {

	@Test
	void anXPathSearchSelectsTheMatchingElementOfTheDump(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidspytest");
		AdbStandInFixture.start().add(new StandInDevice("spy-1", 480, 800));
		// Talks to the adb server on its usual local port, where the device was added.
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// Both checks are needed: a listed device may not be online yet.
		assertTrue(waitFor(() -> find(bridge, "spy-1") != null && find(bridge, "spy-1").isOnline()));
		String programDir = AdbStandInFixture.useAdbClient(settings);
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "spy-1"));
		// A one-element array lets the event-thread lambda hand the dialog back.
		PropertiesDialog[] dialog = new PropertiesDialog[1];
		try {
			DumpSelector selector = new DumpSelector(device.getDump());
			SwingUtilities.invokeAndWait(() -> dialog[0] = new PropertiesDialog(new JFrame(), selector, device, null));
			SwingUtilities.invokeAndWait(() -> {
				dialog[0].xPathField.setText("xpath=//*[@class='android.widget.Button']");
				dialog[0].applyXPathText();
			});
			// the search and then the result navigation run as later events
			SwingUtilities.invokeAndWait(() -> { });
			// A second empty event runs after the navigation the search queued.
			SwingUtilities.invokeAndWait(() -> { });
			// One match in the dump gives a count of 1.
			assertEquals("/  1", dialog[0].rowCountLabel.getText());
			assertEquals("OK", selector.getSelected().getPropertyValue("text"));
		} finally {
			// The dialog may never have been built if its constructor failed; disposing its owner
			// frame also closes it.
			if (dialog[0] != null)
				SwingUtilities.invokeAndWait(dialog[0].getOwner()::dispose);
			device.close();
			System.setProperty("user.dir", programDir);
		}
	}
}
