package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.adb.StandInDevice;

/** A WebDriver client on loopback talks to the tm-only server's /wd/hub routes. */
class AppiumServerTest {

	private final HttpClient http = HttpClient.newHttpClient();
	private String base;

	private Map<?, ?> send(String method, String path, String body, int httpStatus) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(httpStatus, response.statusCode(), response.body());
		return new Gson().fromJson(response.body(), Map.class);
	}

	@Test
	void sessionOnTheAndroidStandInMeetsTheLicenceCheckAndLeavesNoSession() throws Exception {
		// As the program's start does; the licence stays unvalidated, so device licences are refused.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		AdbStandInFixture.start().add(new StandInDevice("appium-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "appium-1") != null && find(bridge, "appium-1").isOnline()));
		DeviceManager.getInstance().addDevice(AdbManager.createDeviceHandler(find(bridge, "appium-1")));

		AppiumServer server = new AppiumServer();
		try (ServerSocket s = new ServerSocket(0)) {
			server.setPort(s.getLocalPort());
		}
		assertTrue(server.runServer());
		base = "http://127.0.0.1:" + server.getPort() + "/wd/hub";
		try {
			assertEquals(0.0, send("GET", "/status", null, 200).get("status"));

			Map<?, ?> created = send("POST", "/session", "{\"desiredCapabilities\":{\"platformName\":\"Android\",\"udid\":\"appium-1\"}}", 500);
			assertEquals(33.0, created.get("status"), String.valueOf(created));
			String sessionId = String.valueOf(created.get("sessionId"));

			assertEquals("[]", http.send(HttpRequest.newBuilder(URI.create(base + "/sessions")).build(),
					HttpResponse.BodyHandlers.ofString()).body());
			assertEquals(6.0, send("POST", "/session/" + sessionId + "/element", "{\"using\":\"id\",\"value\":\"ok\"}", 404).get("status"));
			assertEquals(6.0, send("DELETE", "/session/" + sessionId, null, 404).get("status"));
		} finally {
			server.shutDownWebServer();
		}
	}
}
