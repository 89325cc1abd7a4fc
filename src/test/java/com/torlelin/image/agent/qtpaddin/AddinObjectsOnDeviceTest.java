/*
 * Drives the add-in's test objects end to end over XML-RPC. start() readies device addin-1 through
 * AdbStandInFixture and serves a WebServerAgent on a free port. It points an XmlRpcClient at
 * /xmlrpc with basic authentication and sets private Controller fields by reflection before
 * invoking winActivate. The tests then send qtpAgent calls through call() and read each reply as a
 * Map with keys such as status, errorMessage, path and the ids of objects. All the tests share
 * that static server, device and Controller state, which stop() tears down. The list and
 * web-object tests build MList and MWebProxy directly rather than through the server.
 */
package com.torlelin.image.agent.qtpaddin;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.WebServerAgent;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import imagestudio.actions.DeviceActions;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.uftrecorder.RecordReceiver;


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
	/**
	 * Holds user.dir as it was at setup, so that stop() can put the property back afterwards.
	 */
	private static String programDir;
	private static BaseDevice2 device;
	private static WebServerAgent agent;
	private static XmlRpcClient client;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		// user.home is redirected as well as the temp directory, so the studio's home-based
		// folders are created under the JUnit folder.
		System.setProperty("user.home", folder.getAbsolutePath());
		AppConfiguration.init("addinobjectstest");
		// The license is installed before the drivers register and before the device is readied.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		DeviceDriverRegistry.registerDrivers();
		programDir = System.getProperty("user.dir");
		device = AdbStandInFixture.readyDevice(folder, "addin-1");

		int port;
		// Opening a socket on port 0 makes the system choose a free port. The socket closes at the
		// end of the try, so the agent can bind that same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		agent = new WebServerAgent();
		agent.setPort(port);
		// runServer reports whether the server started. Every later call() depends on it.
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
		// Binds the handler's Controller to the device by its serial, the same serial the fixture
		// readied.
		controller.bindDeviceBySN("addin-1");
		set(controller, "isDesktop", false);
		// ... and once it has passed
		set(controller, "appTitle", device.getFullName());
		((ZoneController) get(controller, "zoneController")).setScreenProvider(device);
		// winActivate is private, so it is reached through reflection. With appTitle, isDesktop
		// and the screen provider already set, it is expected to return true.
		Method winActivate = Controller.class.getDeclaredMethod("winActivate", CommandResult2.class);
		winActivate.setAccessible(true);
		assertEquals(true, winActivate.invoke(controller, new CommandResult2()));
	}

	@AfterAll
	static void stop() {
		// These null checks let stop() still run cleanly when start() failed before the agent or
		// the device existed.
		if (agent != null)
			agent.shutDownWebServer();
		if (device != null)
			device.close();
		System.setProperty("user.dir", programDir);
	}

	/**
	 * getDeclaredField looks only at fields declared in Controller itself. It throws
	 * NoSuchFieldException if the named field is renamed or moves to a subclass.
	 */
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

	/**
	 * Prefixes the handler name qtpAgent to the method and casts the reply to a Map. A reply of
	 * any other shape fails here with ClassCastException.
	 */
	private static Map<?, ?> call(String method, Object... params) throws Exception {
		return (Map<?, ?>) client.execute("qtpAgent." + method, params);
	}

	/**
	 * adb's logcat -d prints the device log and exits. The click test searches this log for the
	 * touches it caused.
	 */
	private static String deviceLog() {
		return device.runShellCommand("logcat -d");
	}

	@Test
	void nativeControlsOfTheFocusedDeviceRunTheirFunctions() throws Exception {
		// a client begins at the driver, whose children are the studio's devices
		String driverId = (String) call("IRoot_GetDriver").get("id");
		// The driver's children come back as id strings. Each one is parsed with ObjectID.parse
		// and matched on device_name to pick out this device.
		String deviceId = Arrays.stream((Object[]) call("ITestable_GetChildren", driverId, "").get("children")).map(String::valueOf)
				.filter(id -> device.getFullName().equals(ObjectID.parse(id).device_name)).findFirst().orElseThrow();
		// an id it writes from the device's description names the device
		String described = "{\"id_type\":\"3\",\"device_name\":\"" + device.getFullName() + "\",\"id_name\":\"addin-1\",\"source\":\"1\"}";
		// GetProperties returns the values in the order the names are asked for, so index 0 holds
		// serial_number.
		Map<?, ?> serial = call("ITestable_GetProperties", described, new Object[] { "serial_number" });
		assertEquals("addin-1", ((Object[]) serial.get("properties"))[0], String.valueOf(serial));
		// before a step on a device the spy has no device
		assertEquals("No device has the focus: run a step on a device first", call("ISpyable_GetElementFromPoint", 120, 250).get("errorMessage"));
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
		// dev_width is the button's width, 240 minus 0, so 240.
		assertEquals(240, ((Object[]) props.get("properties"))[1], String.valueOf(props));
		// The spied element's parent parses to an id of type MDEVICE, which means the element
		// hangs directly under the device.
		assertEquals(ObjectID.IdType.MDEVICE, ObjectID.parse((String) call("ITestable_GetParent", okId).get("parent")).id_type);

		// ClickCount etc. take their @ArgMeta defaults
		Map<?, ?> clicked = call("ITestable_Run", okId, "Click", new Object[0]);
		assertEquals("true", clicked.get("status"), String.valueOf(clicked));
		assertEquals("click", clicked.get("method"));
		// The Click runs on the device asynchronously, so the test polls its log until both the
		// press and the release at 120 250 appear.
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 120 250") && deviceLog().contains("touchUp 120 250")), deviceLog());

		// a text field's functions run the Controller's element commands on its xpath
		String inputId = (String) call("ISpyable_GetElementFromPoint", 240, 150).get("");
		// The status is compared through String.valueOf, so either a Boolean true or the string
		// "true" passes.
		Map<?, ?> set = call("ITestable_Run", inputId, "SetText", new Object[] { "hello" });
		assertEquals("true", String.valueOf(set.get("status")), String.valueOf(set));
		Map<?, ?> text = call("ITestable_Run", inputId, "GetText", new Object[0]);
		// GetText names the key of its result in retKey, and the test looks the text up under that
		// key.
		assertEquals("hello", text.get(text.get("retKey")), String.valueOf(text));

		// arguments of the wrong type match no signature
		Map<?, ?> wrong = call("ITestable_Run", okId, "Click", new Object[] { "twice" });
		// Click is given a String where its signature takes numbers. No overload matches, so the
		// reply's status is "false".
		assertEquals("false", wrong.get("status"), String.valueOf(wrong));
	}

	@Test
	void clicksInTheDeviceWindowAreRecordedForTheAddin() throws Exception {
		// The receiver listens on a port the system picks, and startRecording is told that port.
		RecordReceiver receiver = new RecordReceiver(0);
		try {
			assertTrue(DeviceActions.openDevice(device.getDeviceInfo().getName(), null, false));
			DumpToolBar frame = (DumpToolBar) device.getScreenState();
			// Waits until the window's screen view has an image size before dispatching mouse
			// events to it.
			assertTrue(waitFor(() -> frame.screenView.getImageSize() != null));
			assertEquals("true", call("startRecording", receiver.getPort()).get("status"));
			// The press and release at (120, 250) are dispatched on the event thread, and
			// invokeAndWait returns only after both have been delivered.
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					frame.screenView.dispatchEvent(new MouseEvent(frame.screenView, id, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, 120, 250, 1, false, MouseEvent.BUTTON1));
			});
			// the device takes the focus, then OK (at [0,200][240,300]) is clicked
			assertTrue(waitFor(() -> receiver.steps.size() == 2), receiver.steps.toString());
			assertEquals("Focus", receiver.steps.get(0).method);
			assertEquals("Click", receiver.steps.get(1).method);
			assertTrue(receiver.steps.get(1).description.contains("<Element name=\"OK\" type=\"MButton\">"), receiver.steps.get(1).description);
			call("stopRecording");
		} finally {
			// The receiver is stopped in finally, even when an assertion failed before
			// stopRecording was sent.
			receiver.stop();
		}
	}

	@Test
	void aListScrollsToAnItemInsideTheListItDescribes() {
		// The single class property serves as both description sets passed to MList.
		Set<Property> description = Set.of(new Property("class", "android.widget.ListView", MList.class));
		MList list = new MList(description, description, device.getFullName(),
				MDevice.forNameAndSerial(device.getFullName(), "addin-1").getObjectID(), ObjectID.InitSource.FROM_POINT);
		List<Object> listLocators = new ArrayList<>();
		// The dynamic proxy records the first argument of elementListSelect and returns null from
		// every method. A method of AgentCommands with a primitive return type would therefore
		// throw NullPointerException if ScrollTo called it.
		AgentCommands commands = (AgentCommands) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AgentCommands.class },
				(proxy, method, args) -> {
					if (method.getName().equals("elementListSelect"))
						listLocators.add(args[0]);
					return null;
				});
		list.ScrollTo(commands, "text", "Item 2", 0);
		assertEquals(List.of("xpath=//*[@class='android.widget.ListView']"), listLocators);
	}

	@Test
	void aWebObjectNeedsAWebViewOnTheDevice() {
		ObjectID deviceId = MDevice.forNameAndSerial(device.getFullName(), "addin-1").getObjectID();
		// With empty descriptions on a device that has no web view open, the constructor is
		// expected to throw with the message checked below.
		Exception e = assertThrows(Exception.class, () -> new MWebProxy(Collections.emptySet(), Collections.emptySet(), device.getFullName(),
				deviceId, ObjectID.InitSource.FROM_POINT, 1L));
		assertEquals("The web browser wasn't initialized, please use WebLaunch.", e.getMessage());
	}
}
