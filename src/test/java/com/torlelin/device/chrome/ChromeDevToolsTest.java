package com.torlelin.device.chrome;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;
import stubs.chrome.DevToolsStandIn;

/**
 * Chrome on an Android device as the Chrome dump thread reaches it: adb forwards a local port to the
 * device's chrome_devtools_remote socket, the tabs come from /json, scripts run over the tab's WebSocket.
 */
@Timeout(60)
class ChromeDevToolsTest {

	@Test
	void tabsAreListedSwitchedNavigatedAndScriptsRunInTheActiveTab(@TempDir File settings) throws Exception {
		// java.io.tmpdir is pointed at the test's folder before AppConfiguration.init, so anything
		// it derives from the temp folder stays inside this test.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("chromedevtoolstest");
		StandInDevice phone = new StandInDevice("chrome-1", 480, 800);
		DevToolsStandIn chrome = new DevToolsStandIn();
		String first = chrome.open("http://first.test/");
		String second = chrome.open("http://second.test/");
		phone.sockets.put("chrome_devtools_remote", chrome::serve);
		AdbStandInFixture.start().add(phone);
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// The bridge learns of devices on its own schedule, so the handler is created only once it
		// lists the phone as online.
		assertTrue(waitFor(() -> find(bridge, "chrome-1") != null && find(bridge, "chrome-1").isOnline()));
		String programDir = AdbStandInFixture.useAdbClient(settings);
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "chrome-1"));
		try {
			device.prepareChromeTab(null, true, false);
			ChromeController controller = device.getChromeController();
			// Tabs are listed newest first. The first prepareChromeTab with no tab id picks the
			// head of that list, which is why document.URL is the second page.
			assertEquals(List.of(second, first), controller.getTabIdList());
			assertEquals("http://second.test/", controller.executeJavaScript("document.URL", 5000));

			device.prepareChromeTab(first, true, false);
			assertEquals(first, controller.getActiveTabId());
			// Tab ids are numeric strings, as parseInt here requires.
			assertTrue(controller.isCurrentTabActive(Integer.parseInt(first)));
			controller.navigate("http://third.test/");
			assertTrue(controller.waitForPageToLoad(5000));
			assertEquals("http://third.test/ 4", controller.executeJavaScript("document.URL + ' ' + (2 + 2)", 5000));
			// A script error comes back as its text rather than as an exception.
			assertTrue(controller.executeJavaScript("missing.x", 5000).startsWith("ReferenceError"));
			// An unknown tab id gives false rather than throwing.
			assertFalse(controller.switchToTab("99"));
			controller.close();
		} finally {
			// user.dir is set to the folder useAdbClient returned even when an assertion fails, so
			// later tests in the same JVM start from it.
			System.setProperty("user.dir", programDir);
		}
	}
}
