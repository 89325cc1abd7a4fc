package com.torlelin.image.agent;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** XML-RPC calls of a client on loopback reach its session's Controller, with Android stand-in devices in the list. */
@Timeout(60)
class WebServerAgentTest {
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		AppConfiguration.init("agenttest");
		// As the program's start does; the licence stays unvalidated, so device licences are refused.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Two listed devices, so setDevice has a choice; both are 480 x 800.
		AdbStandInFixture.start().add(new StandInDevice("agent-1", 480, 800));
		AdbStandInFixture.start().add(new StandInDevice("agent-2", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		for (String serial : new String[] {"agent-1", "agent-2"}) {
			// Each device handler is made only once its serial is listed and online.
			assertTrue(waitFor(() -> find(bridge, serial) != null && find(bridge, serial).isOnline()));
			// Registered as DeviceManager.getOrCreateDevice("adb:" + serial) registers a device the adb server lists.
			BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, serial));
			device.setDeviceStatus(DeviceStatus.Ready);
			DeviceManager.getInstance().addDevice(device);
		}

		// Port 0 picks a free port; it is released before the agent binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Started as the program's start starts it (normal mode: XML-RPC on agent.port).
		ProjectManager.getInstance().setAgentPort(port);
		AgentManager.getInstance().init();
		// The server may come up after init returns, so its start is polled.
		assertTrue(waitFor(() -> AgentManager.getInstance().isRunning()));
	}

	@AfterAll
	static void stop() {
		AgentManager.getInstance().stopServer();
	}

	/** A call of the client "clientID:Java:version=1.0:" + name, which sends its id as HTTP basic credentials. */
	private static Map<?, ?> callAs(String name, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + port + "/"));
		// The server rebuilds the id as user name + ":" + password, as the clientID in the reply
		// shows.
		config.setBasicUserName("clientID");
		config.setBasicPassword("Java:version=1.0:" + name);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return (Map<?, ?>) client.execute("agent." + method, params);
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		return callAs("agent-test", method, params);
	}

	@Test
	void releasingTheClientEndsItsSession() throws Exception {
		String id = "clientID:Java:version=1.0:leaving";
		// The first call makes the client's controller.
		callAs("leaving", "getConnectedDevices");
		assertNotNull(ControllerManager.getInstance().findController(id));
		// After releaseClient, no controller is left under the id.
		assertEquals(true, callAs("leaving", "releaseClient").get("clientReleased"));
		assertNull(ControllerManager.getInstance().findController(id));
	}

	@Test
	void connectedDevicesNameTheListedDevice() throws Exception {
		Map<?, ?> reply = call("getConnectedDevices");
		assertEquals(true, reply.get("status"), String.valueOf(reply));
		// The connected list names the device as adb:StandIn..., while its serial shows in
		// getDevicesInformation.
		assertTrue(String.valueOf(reply.get("text")).contains("adb:StandIn"), String.valueOf(reply));
		assertEquals("clientID:Java:version=1.0:agent-test", reply.get("clientID"));
		assertEquals(true, call("pingServer").get("pong"));
		String devices = String.valueOf(call("getDevicesInformation").get("text"));
		assertTrue(devices.contains("serialnumber=\"agent-1\""), devices);
	}

	@Test
	void reportStepsAreWrittenToTheTestsReport(@TempDir File dir) throws Exception {
		// The reply's text is the report's folder, which is created under dir.
		Map<?, ?> started = call("setReporter", "xml", dir.getAbsolutePath(), "agentReport");
		assertEquals(true, started.get("status"), String.valueOf(started));
		File reportDir = new File(String.valueOf(started.get("text")));
		assertEquals(true, call("report", "step from the client", true).get("status"));
		// Its reply is not checked; the written report.xml is.
		call("generateReport", false);
		String xml = new String(Files.readAllBytes(new File(reportDir, "report.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("step from the client"), xml);
	}

	@Test
	void anOcrLanguageMeetsTheLicenceCheck() throws Exception {
		Map<?, ?> reply = call("setLanguage", "German");
		// The unvalidated licence refuses the OCR language with this exact message.
		assertEquals(false, reply.get("status"), String.valueOf(reply));
		assertEquals("Your license doesn't support German language", reply.get("errorMessage"));
	}

	@Test
	void choosingTheAndroidDeviceMeetsTheLicenceCheck() throws Exception {
		// Choosing a listed Android device meets the licence check, which refuses it here.
		Map<?, ?> reply = call("setDevice", "adb:agent-2");
		assertEquals(false, reply.get("status"), String.valueOf(reply));
		assertTrue(String.valueOf(reply.get("errorMessage")).contains("License for Android device could not be obtained"),
				String.valueOf(reply));
	}
}
