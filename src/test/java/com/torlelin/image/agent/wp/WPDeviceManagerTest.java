package com.torlelin.image.agent.wp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceManager;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.Dimension;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.wpagent.WPDeviceAgent;

/** One phone service stand-in on loopback for the class; the settings wp.agent.port and wp.screen.port point at it. */
class WPDeviceManagerTest {
	private static WPDeviceAgent agent;

	@BeforeAll
	static void start() throws Exception {
		// As the program's start does; the licence stays unvalidated.
		AppConfiguration.init("wptest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		agent = new WPDeviceAgent(0, 0);
		System.setProperty("wp.agent.port", String.valueOf(agent.getPort()));
		System.setProperty("wp.screen.port", String.valueOf(agent.getScreenPort()));
	}

	@AfterAll
	static void stop() {
		agent.stop();
	}

	@Test
	void theStandInPhoneIsListedAndTakesCommands() throws Exception {
		List<WPScreenController> phones = DeviceManager.getInstance().getWindowsPhoneDevices();

		assertEquals(1, phones.size());
		WPDeviceImpl phone = (WPDeviceImpl) phones.get(0);
		assertEquals(WPDeviceAgent.GUID, phone.getDeviceInfo().getSerialNumber());
		int clicks = agent.getClicks();
		phone.tap(200, 340);
		phone.tap(10, 10);
		assertEquals(clicks + 1, agent.getClicks());
	}

	/** Needs a display (xvfb-run -a). */
	@Test
	void theWindowShowsThePhonesScreen() throws Exception {
		WPDeviceImpl phone = (WPDeviceImpl) DeviceManager.getInstance().getWindowsPhoneDevices().get(0);
		assertTrue(phone.startDevice(10000));
		WPScreenDialog[] dialog = new WPScreenDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new WPScreenDialog(phone));
		try {
			long end = System.currentTimeMillis() + 10000;
			while (dialog[0].screenPanel.getImageSize() == null && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(new Dimension(480, 800), dialog[0].screenPanel.getImageSize());
		} finally {
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
			phone.close();
		}
	}
}
