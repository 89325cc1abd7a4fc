package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.adb.StandInDevice;

/** XML-RPC calls of a client on loopback reach its session's Controller, with an Android stand-in device in the list. */
class WebServerAgentTest {
	private static WebServerAgent server;
	private static XmlRpcClient client;

	@BeforeAll
	static void start() throws Exception {
		// As the program's start does; the licence stays unvalidated, so device licences are refused.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		AdbStandInFixture.start().add(new StandInDevice("agent-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "agent-1") != null && find(bridge, "agent-1").isOnline()));
		DeviceManager.getInstance().addDevice(AdbManager.createDeviceHandler(find(bridge, "agent-1")));

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new WebServerAgent();
		server.initWithPort(port);
		assertTrue(server.runServer());
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + port + "/"));
		config.setBasicUserName("clientID:Java:version=1.0:agent-test");
		config.setBasicPassword("");
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	@AfterAll
	static void stop() {
		server.shutDownWebServer();
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		return (Map<?, ?>) client.execute("agent." + method, params);
	}

	@Test
	void connectedDevicesNameTheListedDevice() throws Exception {
		Map<?, ?> reply = call("getConnectedDevices");
		assertEquals(true, reply.get("status"), String.valueOf(reply));
		assertTrue(String.valueOf(reply.get("text")).contains("agent-1"), String.valueOf(reply));
		assertEquals(true, call("pingServer").get("pong"));
	}

	@Test
	void choosingTheAndroidDeviceMeetsTheLicenceCheck() throws Exception {
		Map<?, ?> reply = call("setDevice", "adb:agent-1");
		assertEquals(false, reply.get("status"), String.valueOf(reply));
		assertTrue(String.valueOf(reply.get("errorMessage")).contains("License for Android device could not be obtained"),
				String.valueOf(reply));
	}
}
