package com.torlelin.image.agent.appium.backend.commands;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.image.ZoneController;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;


/**
 * A WebDriver session's element commands through the program's own chain: the executor of CommandFactory,
 * the command classes, ControllerAdapter and a Controller on the adb stand-in device. Choosing an Android
 * device meets the licence check (enforceLicense), which refuses here; so the session begins behind it: the
 * device is bound and made the Controller's device as setApplicationTitle does once the check has passed.
 */
@Timeout(60)
class DeviceSessionTest {
	@TempDir
	static File folder;
	private static String programDir;
	private static BaseDevice2 device;
	private static CommandExecutor2 session;

	@BeforeAll
	static void start() throws Exception {
		// Set before AppConfiguration.init so the program's temp files land in the test folder.
		System.setProperty("java.io.tmpdir", folder.getAbsolutePath());
		AppConfiguration.init("devicesessiontest");
		// As the program's start does; the licence stays unvalidated, so device licences are refused.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Saved so stop() can restore it after all tests.
		programDir = System.getProperty("user.dir");
		device = AdbStandInFixture.readyDevice(folder, "session-1");

		Controller controller = new Controller("clientID:jsonwp:version=1.00:session-1");
		controller.setAppiumStMode();
		controller.bindDeviceBySN("session-1");
		set(controller, "isDesktop", false);
		set(controller, "appTitle", device.getFullName());
		((ZoneController) get(controller, "zoneController")).setScreenProvider(device);

		// Static session created once in @BeforeAll, so every test runs on this one session.
		session = CommandFactory.forAndroid(controller);
		Map<String, Object> caps = new HashMap<>();
		caps.put("platformName", "Android");
		// the Controller's search timeout: a missing element is reported after 3 s
		caps.put("newCommandTimeout", 3);
		// Status 0 is success; the session is created on the device already bound above.
		assertEquals(0, session.createCommand(WebDriverCommand.NEW_SESSION, ImmutableMap.of("desiredCapabilities", caps)).execute().status);
	}

	@AfterAll
	static void stop() {
		if (device != null)
			device.close();
		System.setProperty("user.dir", programDir);
	}

	/**
	 * Reads a private Controller field; a renamed field fails here with NoSuchFieldException.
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

	private static CommandResponse run(WebDriverCommand command, Map<String, Object> params) {
		return session.createCommand(command, ImmutableMap.copyOf(params)).execute();
	}

	/**
	 * Finds one element, requires success and returns its id from the "ELEMENT" key.
	 */
	private static String element(String using, String value) {
		CommandResponse found = run(WebDriverCommand.FIND_ELEMENT, Map.of("using", using, "value", value));
		assertEquals(0, found.status);
		return (String) ((Map<?, ?>) found.value).get("ELEMENT");
	}

	private static String deviceLog() {
		return device.runShellCommand("logcat -d");
	}

	@Test
	void foundElementsAreClickedAndTypedIntoOnTheDevice() throws Exception {
		// The click lands at the centre of the OK button: x (0 + 240) / 2 = 120, y (200 + 300) / 2
		// = 250; the log is polled until both touch lines appear.
		assertEquals(0, run(WebDriverCommand.ELEMENT_CLICK, Map.of("id", element("link text", "OK"))).status);
		// the OK button stands at [0,200][240,300]
		assertTrue(waitFor(() -> deviceLog().contains("touchDown 120 250") && deviceLog().contains("touchUp 120 250")), deviceLog());

		// The brackets do not reach the field: only hello is typed, and exactly one node then
		// shows it.
		assertEquals(0, run(WebDriverCommand.ELEMENT_SEND_KEYS, Map.of("id", element("class name", "android.widget.EditText"), "value", "[hello]")).status);
		assertEquals(1, ElementFinder.getInstance().findArray("//*[@text='hello']", device.getDump(), false, true).length, deviceLog());

		// With no match, the search runs until the 3 s timeout and reports NO_SUCH_ELEMENT.
		assertEquals(ErrorCode.NO_SUCH_ELEMENT.code, run(WebDriverCommand.FIND_ELEMENT, Map.of("using", "link text", "value", "Cancel")).status);
	}
}
