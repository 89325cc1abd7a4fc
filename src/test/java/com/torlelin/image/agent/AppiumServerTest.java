package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.adb.StandInDevice;

/** A WebDriver client on loopback talks to the tm-only server's /wd/hub routes, with an Android stand-in device listed. */
@Timeout(60)
class AppiumServerTest {

	/**
	 * One HTTP client is shared by every request of the class.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		AppConfiguration.init("agenttest");
		// As the program's start does; the licence stays unvalidated, so device licences are refused.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		AdbStandInFixture.start().add(new StandInDevice("appium-1", 480, 800));
		// The bridge reads the device list from an adb server on loopback port 5037, adb's default
		// port.
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "appium-1") != null && find(bridge, "appium-1").isOnline()));
		// Registered as DeviceManager.getOrCreateDevice("adb:appium-1") registers a device the adb server lists.
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "appium-1"));
		device.setDeviceStatus(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);

		// Started as the program's start starts it in tm-only mode (WebDriver on jsonwp.agent.port).
		try (ServerSocket s = new ServerSocket(0)) {
			ProjectManager.getInstance().setJsonwpAgentPort(s.getLocalPort());
		}
		// Set before init, which starts the WebDriver server in this mode; stop resets it so that
		// other tests see normal mode.
		StudioConfig.tmOnlyMode = true;
		AgentManager.getInstance().init();
		base = "http://127.0.0.1:" + ProjectManager.getInstance().getJsonwpAgentPort();
		// The server may come up after init returns, so its start is polled.
		assertTrue(waitFor(() -> AgentManager.getInstance().isRunning()));
	}

	@AfterAll
	static void stop() {
		AgentManager.getInstance().stopServer();
		StudioConfig.tmOnlyMode = false;
	}

	private static Map<?, ?> send(String method, String path, String body, int httpStatus) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/wd/hub" + path)).header("Content-Type", "application/json");
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// On a status mismatch, the response body is the failure message.
		assertEquals(httpStatus, response.statusCode(), response.body());
		// Gson reads JSON numbers in an untyped Map as Double, so statuses compare as 0.0, 33.0
		// and 6.0.
		return new Gson().fromJson(response.body(), Map.class);
	}

	@Test
	void sessionOnTheAndroidStandInMeetsTheLicenceCheckAndLeavesNoSession() throws Exception {
		assertEquals(0.0, send("GET", "/status", null, 200).get("status"));

		// The licence check refuses the Android device: HTTP 500 with the JSON Wire Protocol
		// status 33, session not created, still carrying a sessionId.
		Map<?, ?> created = send("POST", "/session", "{\"desiredCapabilities\":{\"platformName\":\"Android\",\"udid\":\"appium-1\"}}", 500);
		assertEquals(33.0, created.get("status"), String.valueOf(created));
		String sessionId = String.valueOf(created.get("sessionId"));

		// The refused session is not listed.
		assertEquals("[]", http.send(HttpRequest.newBuilder(URI.create(base + "/wd/hub/sessions")).build(),
				HttpResponse.BodyHandlers.ofString()).body());
		// The refused id is unknown to the session routes: HTTP 404 with status 6.
		assertEquals(6.0, send("POST", "/session/" + sessionId + "/element", "{\"using\":\"id\",\"value\":\"ok\"}", 404).get("status"));
		assertEquals(6.0, send("DELETE", "/session/" + sessionId, null, 404).get("status"));
	}

	private static Map<?, ?> callXmlRpc(String clientId, String method) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(base + "/xmlrpc"));
		// Split at the first colon: "clientID" is the user name and the rest the password, from
		// which the server rebuilds the full id.
		int colon = clientId.indexOf(':');
		config.setBasicUserName(clientId.substring(0, colon));
		config.setBasicPassword(clientId.substring(colon + 1));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (Map<?, ?>) client.execute(method, new Object[0]);
	}

	@Test
	void xmlRpcRouteServesOnlyTheStudiosOwnClients() throws Exception {
		Map<?, ?> ui = callXmlRpc("clientID:JavaUI:version=1.0:tm-ui", "agent.getConnectedDevices");
		assertEquals(true, ui.get("status"), String.valueOf(ui));
		assertEquals("clientID:JavaUI:version=1.0:tm-ui", ui.get("clientID"));

		// Refused before any controller is made (the refusal comes back as a fault: nothing to release).
		assertThrows(XmlRpcException.class, () -> callXmlRpc("clientID:Java:version=1.0:tm-java", "agent.getConnectedDevices"));
		// The refused client leaves no controller behind.
		assertNull(ControllerManager.getInstance().findController("clientID:Java:version=1.0:tm-java"));
	}

	@Test
	void theWatchDogDropsASessionIdleLongerThanItsNewCommandTimeout() throws Exception {
		callXmlRpc("clientID:JavaUI:version=1.0:tm-ui", "agent.getConnectedDevices"); // the first call starts the watch dog
		String caps = "{\"desiredCapabilities\":{\"platformName\":\"Android\",\"udid\":\"appium-1\"%s}}";
		// newCommandTimeout is in seconds; the controller is keyed by the jsonwp client id plus
		// the session id, even for a refused session.
		String brief = "clientID:jsonwp:version=1.00:" + send("POST", "/session", String.format(caps, ",\"newCommandTimeout\":1"), 500).get("sessionId");
		String lasting = "clientID:jsonwp:version=1.00:" + send("POST", "/session", String.format(caps, ""), 500).get("sessionId");
		// Polled, since the watch dog drops the idle session only on one of its later rounds.
		assertTrue(waitFor(() -> ControllerManager.getInstance().findController(brief) == null));
		// A session without newCommandTimeout is still kept at that point.
		assertNotNull(ControllerManager.getInstance().findController(lasting));
	}
}
