package com.torlelin.image.agent.qtpaddin;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.WebServerAgent;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;


/**
 * The add-in's test objects on the adb stand-in device, through the qtpAgent handler that WebServerAgent serves.
 * Focusing a device meets the licence check (enforceLicense), which refuses here; so the handler's Controller
 * gets the device as setApplicationTitle gives it once the check has passed, and the device object's focus
 * then finds it already set.
 */
@Timeout(60)
class AddinObjectsOnDeviceTest {
	@TempDir
	static File folder;
	private static String programDir;
	private static BaseDevice2 device;
	private static WebServerAgent agent;
	private static XmlRpcClient client;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		System.setProperty("user.home", folder.getAbsolutePath());
		AppConfiguration.init("addinobjectstest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		programDir = System.getProperty("user.dir");
		device = AdbStandInFixture.readyDevice(folder, "addin-1");

		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		agent = new WebServerAgent();
		agent.setPort(port);
		assertTrue(agent.runServer());
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + port + "/xmlrpc"));
		config.setBasicUserName("clientID");
		config.setBasicPassword("UFT:QTPStatic");
		client = new XmlRpcClient();
		client.setConfig(config);
		// the first call makes the handler's Controller (ControllerManager)
		assertEquals("true", call("IRoot_GetDriver").get("status"));

		// setApplicationTitle before the licence check ...
		Controller controller = QtpAddinController.getInstance();
		controller.bindDeviceBySN("addin-1");
		set(controller, "isDesktop", false);
		// ... and once it has passed
		set(controller, "appTitle1", device.getFullName());
		((ZoneController) get(controller, "zoneController")).setScreenProvider(device);
		Method winActivate = Controller.class.getDeclaredMethod("winActivate", CommandResult2.class);
		winActivate.setAccessible(true);
		assertEquals(true, winActivate.invoke(controller, new CommandResult2()));
	}

	@AfterAll
	static void stop() {
		if (agent != null)
			agent.shutDownWebServer();
		if (device != null)
			device.close();
		System.setProperty("user.dir", programDir);
	}

	private static Object get(Controller controller, String name) throws ReflectiveOperationException {
		Field field = Controller.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(controller);
	}

	private static void set(Controller controller, String name, Object value) throws ReflectiveOperationException {
		Field field = Controller.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(controller, value);
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		return (Map<?, ?>) client.execute("qtpAgent." + method, params);
	}

	private static String deviceLog() {
		return device.runShellCommand("logcat -d");
	}

	@Test
	void nativeControlsOfTheFocusedDeviceRunTheirFunctions() throws Exception {
		String deviceId = MDevice.forNameAndSerial(device.getFullName(), "addin-1").getObjectID().stringify();
		// Capture through execute's dispatch: the device is focused (the object spy reads that device), its screen saved
		Map<?, ?> captured = call("ITestable_Run", deviceId, "Capture", new Object[0]);
		assertEquals("true", captured.get("status"), String.valueOf(captured));
		assertTrue(new File(String.valueOf(captured.get("path"))).isFile(), String.valueOf(captured));

		// OK stands at [0,200][240,300]
		Map<?, ?> spied = call("ISpyable_GetElementFromPoint", 120, 250);
		assertEquals("true", spied.get("status"), String.valueOf(spied));
		String okId = (String) spied.get("");
		Map<?, ?> props = call("ITestable_GetProperties", okId, new Object[] { "text", "dev_width" });
		assertEquals("OK", ((Object[]) props.get("properties"))[0], String.valueOf(props));
		assertEquals(240, ((Object[]) props.get("properties"))[1], String.valueOf(props));
		assertEquals(ObjectID.IdType.MDEVICE, ObjectID.parse((String) call("ITestable_GetParent", okId).get("parent")).id_type);

		// ClickCount etc. take their @ArgMeta defaults
		Map<?, ?> clicked = call("ITestable_Run", okId, "Click", new Object[0]);
		assertEquals("true", clicked.get("status"), String.valueOf(clicked));
		assertEquals("click", clicked.get("method"));
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 120 250") && deviceLog().contains("touchUp 120 250")), deviceLog());

		// a text field's functions run the Controller's element commands on its xpath
		String inputId = (String) call("ISpyable_GetElementFromPoint", 240, 150).get("");
		Map<?, ?> set = call("ITestable_Run", inputId, "SetText", new Object[] { "hello" });
		assertEquals("true", String.valueOf(set.get("status")), String.valueOf(set));
		Map<?, ?> text = call("ITestable_Run", inputId, "GetText", new Object[0]);
		assertEquals("hello", text.get(text.get("retKey")), String.valueOf(text));

		// arguments of the wrong type match no signature
		Map<?, ?> wrong = call("ITestable_Run", okId, "Click", new Object[] { "twice" });
		assertEquals("false", wrong.get("status"), String.valueOf(wrong));
	}

	@Test
	void aWebObjectNeedsAWebViewOnTheDevice() {
		ObjectID deviceId = MDevice.forNameAndSerial(device.getFullName(), "addin-1").getObjectID();
		Exception e = assertThrows(Exception.class, () -> new MWebProxy(Collections.emptySet(), Collections.emptySet(), device.getFullName(),
				deviceId, ObjectID.InitSource.FROM_POINT, 1L));
		assertEquals("The web browser wasn't initialized, please use WebLaunch.", e.getMessage());
	}
}
