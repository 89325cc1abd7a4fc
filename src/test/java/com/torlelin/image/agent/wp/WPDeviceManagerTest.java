package com.torlelin.image.agent.wp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

import stubs.cloud.CloudServerStandIn;
import stubs.wpagent.WPDeviceAgent;

/** One phone service stand-in on loopback for the class; the settings wp.agent.port and wp.screen.port point at it. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class WPDeviceManagerTest {
	private static WPDeviceAgent agent;

	@BeforeAll
	static void start(@TempDir File settings) throws Exception {
		// As the program's start does, with the settings in a fresh folder; the licence stays unvalidated.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("wptest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Ports 0, 0: the phone service picks free ports for its agent and its screen. The
		// properties are set here, before any test lists the phones.
		agent = new WPDeviceAgent(0, 0);
		System.setProperty("wp.agent.port", String.valueOf(agent.getPort()));
		System.setProperty("wp.screen.port", String.valueOf(agent.getScreenPort()));
	}

	@AfterAll
	static void stop() {
		agent.stop();
	}

	@Test
	void theStandInPhoneIsListedAndTakesCommands() throws Exception {
		List<WPScreenController> phones = DeviceManager.getInstance().getWindowsPhoneDevices();

		assertEquals(1, phones.size());
		WPDeviceImpl phone = (WPDeviceImpl) phones.get(0);
		assertEquals(WPDeviceAgent.GUID, phone.getDeviceInfo().getSerialNumber());
		// Counted from here, as an earlier test may already have clicked. Only 200,340 lies on OK
		// (x 140..340, y 300..380 for 140,300 200x80); 10,10 hits nothing and must not count.
		int clicks = agent.getClicks();
		phone.tap(200, 340);
		phone.tap(10, 10);
		assertEquals(clicks + 1, agent.getClicks());

		// The UI dump (the app's XAML tree) shows the button where the phone draws it, with its new content.
		WebElement button = phone.findElements(phone.getDump()).stream()
				.filter(e -> "OkButton".equals(e.getAttribute(WPNode.NAME_KEY))).findFirst().get();
		assertEquals(new Point(140, 300), button.getLocation());
		// The content carries the click count, so it changes with each click on OK.
		assertEquals("OK " + agent.getClicks(), button.getAttribute("content"));
	}

	@Test
	void aFullFrameRequestWaitsForTheNextFrameOnly() throws Exception {
		WPScreenReaderLocal reader = new WPScreenReaderLocal("127.0.0.1", agent.getScreenPort(), null, null);
		reader.init();
		try {
			reader.getFrame(true);
			// The version after the first frame is the baseline; the next request must return with
			// a higher one.
			int shown = reader.imageVersion.get();
			long start = System.currentTimeMillis();
			reader.getFrame(false);
			// the stand-in sends a frame every 500 ms; the reader gives up only after 15 s
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertTrue(reader.imageVersion.get() > shown);
		} finally {
			reader.close();
		}
	}

	/** WPScreenDialog's main behind its licence check: the window of the first listed phone. Needs a display (xvfb-run -a). */
	@Test
	void theWindowShowsThePhonesScreen() throws Exception {
		SwingUtilities.invokeAndWait(new WPScreenDialogLauncher());
		// The launcher hands back no reference, so the dialog is found among the showing windows.
		WPScreenDialog dialog = (WPScreenDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof WPScreenDialog && w.isShowing()).findFirst().get();
		try {
			// Up to 10 s for the first screen image to arrive.
			long end = System.currentTimeMillis() + 10000;
			while (dialog.screenPanel.getImageSize() == null && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(new Dimension(480, 800), dialog.screenPanel.getImageSize());
			// the window is its device's window: a click on the phone's OK button (140,300 200x80) reaches the phone
			assertSame(dialog, dialog.getDevice().getScreenState());
			int clicks = agent.getClicks();
			// The panel shows the 480-wide screen scaled. OK's centre, 240,340 (140 + 200 / 2, 300
			// + 80 / 2), is scaled by the same factor.
			double scale = dialog.screenPanel.getLastDisplaySize().getWidth() / 480;
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					dialog.screenPanel.dispatchEvent(new MouseEvent(dialog.screenPanel, id, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, (int) (240 * scale), (int) (340 * scale), 1, false, MouseEvent.BUTTON1));
			});
			end = System.currentTimeMillis() + 10000;
			while (agent.getClicks() == clicks && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(clicks + 1, agent.getClicks());
		} finally {
			// Disposed on the event thread, then the device is closed.
			SwingUtilities.invokeAndWait(dialog::dispose);
			dialog.getDevice().close();
		}
	}

	/** A Windows Phone reserved on the cloud server joins the registry (WPDeviceListener); released, it leaves. */
	@Test
	void aReservedCloudPhoneJoinsTheRegistryUntilReleased() throws Exception {
		CloudServerStandIn server = new CloudServerStandIn(0);
		server.getFacade().addProject("1", "Default");
		server.getFacade().addUser("admin", "secret", "Admin", "1");
		server.getFacade().addDevice("wp-cloud-1", "Windows Phone", "Lumia", "online");
		server.start();
		ServerConfig config = new ServerConfig("127.0.0.1:" + server.getPort() + ":admin:secret:true:false:1");
		// The manager keys this server by config.toString(); lookups and removal use that key.
		String url = config.toString();
		CloudServerManager manager = CloudServerManager.getInstance();
		try {
			// getInstance starts the thread named "WP cloud listener registrar". It is joined so
			// that its work is done before the server is added and the phone reserved.
			WPDeviceManager.getInstance();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("WP cloud listener registrar"))
					t.join();
			manager.addServer(config);
			DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(manager.getDevices(url)), url).get(0);

			manager.reserveDevice(entry);
			assertTrue(DeviceManager.getInstance().findDevice("wp:wp-cloud-1") instanceof WPDeviceImpl);
			manager.releaseDevice(entry, false);
			assertNull(DeviceManager.getInstance().findDevice("wp:wp-cloud-1"));
		} finally {
			manager.removeServer(url);
			server.stop();
		}
	}
}
