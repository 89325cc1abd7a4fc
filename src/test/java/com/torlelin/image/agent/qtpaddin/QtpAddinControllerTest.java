package com.torlelin.image.agent.qtpaddin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.WebServerAgent;
import com.torlelin.image.agent.qtpaddin.record.Arg;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.uftrecorder.RecordReceiver;

/**
 * The add-in's side: XML-RPC calls to the agent, and steps recorded to a receiver.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class QtpAddinControllerTest {

	@BeforeAll
	static void startProgram() {
		// As the program's start does; the licence stays unvalidated.
		AppConfiguration.init("qtptest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
	}

	@Test
	void theAddinTalksToTheQtpAgentHandlerOverXmlRpc() throws Exception {
		int port;
		// A free port from binding port 0, closed again before the agent binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		WebServerAgent agent = new WebServerAgent();
		agent.setPort(port);
		assertTrue(agent.runServer());
		// The server is shut down in finally, so a failed assertion doesn't leave its port taken.
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http://127.0.0.1:" + port + "/xmlrpc"));
			// The client id "clientID:UFT:QTPStatic", as HTTP basic credentials.
			config.setBasicUserName("clientID");
			config.setBasicPassword("UFT:QTPStatic");
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);

			Map<?, ?> driver = (Map<?, ?>) client.execute("qtpAgent.IRoot_GetDriver", new Object[0]);
			assertEquals("true", driver.get("status"));
			String id = (String) driver.get("id");
			Map<?, ?> description = (Map<?, ?>) client.execute("qtpAgent.ITestable_BuildDescription", new Object[] { id });
			assertTrue(((String) description.get("description")).contains("MDriver"), description.toString());

			// An unknown command on a known object is answered with status false, not a fault.
			Map<?, ?> unknownCommand = (Map<?, ?>) client.execute("qtpAgent.ITestable_Run", new Object[] { id, "NoSuchCommand", new Object[0] });
			assertEquals("false", unknownCommand.get("status"));
			// An id that names no object is answered the same way.
			Map<?, ?> unknownObject = (Map<?, ?>) client.execute("qtpAgent.ITestable_BuildDescription",
					new Object[] { ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MCONTAINER).setIdName("none").build().stringify() });
			assertEquals("false", unknownObject.get("status"));
		} finally {
			agent.shutDownWebServer();
		}
	}

	@Test
	void recordedStepsGoToTheAddinsRecordServer() throws Exception {
		RecordReceiver receiver = new RecordReceiver(0);
		try {
			// The same client id that the XML-RPC test sends as credentials, joined by ':'.
			QtpAddinController controller = new QtpAddinController("clientID:UFT:QTPStatic");
			controller.startRecording(receiver.getPort());
			Device phone = new WPDeviceImpl(new DeviceInfo("Phone", "sn1", DeviceType.WP8));

			// Launch is sent while recording is on. Focus on this phone returns false and sends
			// nothing.
			assertTrue(QtpAddinController.recordDeviceStep(phone, "Launch", Collections.singletonList(Arg.s("app"))));
			assertFalse(QtpAddinController.recordDeviceStep(phone, "Focus", null));
			controller.stopRecording();
			// After stopRecording nothing is sent.
			assertFalse(QtpAddinController.recordDeviceStep(phone, "Launch", null));
			// a released session (releaseClient, a failed call) stops its recording
			controller.startRecording(receiver.getPort());
			controller.releaseController();
			assertFalse(QtpAddinController.recordDeviceStep(phone, "Launch", null));

			// Of the four recordDeviceStep calls, only the first Launch reached the receiver, and
			// its description carries the serial sn1.
			assertEquals(1, receiver.steps.size());
			assertEquals("Launch", receiver.steps.get(0).method);
			assertTrue(receiver.steps.get(0).description.contains("sn1"), receiver.steps.get(0).description);
		} finally {
			receiver.stop();
		}
	}
}
