package com.torlelin.image.agent.wp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.device.DeviceManager;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.wpagent.WPDeviceAgent;

class WPDeviceManagerTest {

	@Test
	void theStandInPhoneIsListedAndTakesCommands() throws Exception {
		WPDeviceAgent agent = new WPDeviceAgent(0, 0);
		System.setProperty("wp.agent.port", String.valueOf(agent.getPort()));
		System.setProperty("wp.screen.port", String.valueOf(agent.getScreenPort()));
		try {
			List<WPScreenController> phones = DeviceManager.getInstance().getWindowsPhoneDevices();

			assertEquals(1, phones.size());
			WPDeviceImpl phone = (WPDeviceImpl) phones.get(0);
			assertEquals(WPDeviceAgent.GUID, phone.getDeviceInfo().getSerialNumber());
			phone.tap(200, 340);
			phone.tap(10, 10);
			assertEquals(1, agent.getClicks());
			assertEquals(2, agent.commands.stream().filter(c -> c.startsWith("/json/click")).count());
		} finally {
			agent.stop();
		}
	}
}
