package com.torlelin.device.wp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.wpagent.WPDeviceAgent;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class WPDeviceUnlockerTest {
	private final PrintStream out = System.out;
	private WPDeviceAgent agent;

	/**
	 * Restores System.out here too, so output is restored even if main throws inside runUnlocker.
	 * Also clears the port setting for the next test.
	 */
	@AfterEach
	void tearDown() {
		System.setOut(out);
		System.clearProperty("wp.agent.port");
		if (agent != null)
			agent.stop();
	}

	private String runUnlocker() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		WPDeviceUnlocker.main(new String[0]);
		System.setOut(out);
		return printed.toString();
	}

	@Test
	void unlocksThePhoneThroughTheDeviceService() throws Exception {
		agent = new WPDeviceAgent(0, 0);
		// The unlocker finds the agent through this property.
		System.setProperty("wp.agent.port", String.valueOf(agent.getPort()));

		String printed = runUnlocker();

		assertEquals(1, agent.commands.size());
		assertTrue(agent.commands.get(0).startsWith("/json/unlock {}"), agent.commands.toString());
		assertTrue(printed.contains("Unlocking Windows Phone device result: {\"error\":false"), printed);
	}

	@Test
	void withoutTheServiceItReportsAndDoesNotThrow() throws Exception {
		// The agent is started and then stopped, which leaves a port with nothing listening.
		WPDeviceAgent gone = new WPDeviceAgent(0, 0);
		int port = gone.getPort();
		gone.stop();
		System.setProperty("wp.agent.port", String.valueOf(port));

		// A missing service is reported on the output, and main returns normally.
		assertTrue(runUnlocker().contains("Cannot unlock Windows Phone device"));
	}
}
