package imagestudio.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.imagestudio.model.AppConfiguration;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.LicenseProvider;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.settings.ProductSettings;

import imagestudio.CloudServerPropertiesDialog;
import imagestudio.LicenseStatusDialog;
import imagestudio.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.padlocksoftware.license.LicenseStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudServerStandIn;

/** The main window as the start creates it once the licence check has passed. */
class ApplicationControllerTest {

	/**
	 * Searches depth-first in component order, so get(0) is the first such component in the tree.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container) child, type, found);
			}
		}
		return found;
	}

	/** The showing window of the type (with that owner, when given), waited for up to 10 s. */
	private static <T extends Window> T window(Class<T> type, Window owner) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && (owner == null || w.getOwner() == owner)) {
					return type.cast(w);
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	@Test
	void mainWindowOpensWithMenusPanelsAndReportButton(@TempDir Path tmp) throws Exception {
		// Set before AppConfiguration.init, so init starts from this test's new folder.
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		MainFrame frame = ApplicationController.getInstance().create();
		assertTrue(frame.isShowing());
		assertSame(frame, ApplicationController.getInstance().getFrame());
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			menus.add(frame.getJMenuBar().getMenu(i).getText());
		}
		assertEquals(List.of("File", "Tools", "Help"), menus);
		JTabbedPane tabs = all(frame.getMainPanel(), JTabbedPane.class, new ArrayList<>()).get(0);
		// Only the first three tabs are checked; more may follow.
		assertEquals("Devices Script Events", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2));

		AbstractButton report = all(frame.getMainPanel().getToolBar(), AbstractButton.class, new ArrayList<>()).stream()
				.filter(b -> "Report".equals(b.getText())).findFirst().get();
		// Report starts disabled and then follows setReportEnabled.
		assertFalse(report.isEnabled());
		frame.getMainPanel().getToolBar().setReportEnabled(true);
		assertTrue(report.isEnabled());
	}

	@Test
	void fileExitAsksFirstAndNoKeepsTheStudioOpen(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		MainFrame frame = ApplicationController.getInstance().create();
		JMenu file = frame.getJMenuBar().getMenu(0);
		// Exit is taken as the last item of the File menu.
		JMenuItem exit = (JMenuItem) file.getMenuComponent(file.getMenuComponentCount() - 1);
		assertEquals("Exit", exit.getText());
		// Posted, so the test thread is free to find and answer the question the click shows.
		SwingUtilities.invokeLater(exit::doClick);
		JDialog ask = null;
		for (int i = 0; i < 100 && ask == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "Quit".equals(((JDialog) w).getTitle())) {
					ask = (JDialog) w;
				}
			}
		}
		assertNotNull(ask, "the question before quitting");
		AbstractButton no = all(ask, AbstractButton.class, new ArrayList<>()).stream().filter(b -> "No".equals(b.getText())).findFirst().get();
		// Answered on the event thread. The empty call after it lets whatever No posts finish
		// before the windows are checked.
		SwingUtilities.invokeAndWait(no::doClick);
		// "No": the question closes and the process goes on with the main window
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(ask.isShowing());
		assertTrue(frame.isShowing());
	}

	@Test
	void helpLicenseStatusShowsWhyTheLicenceIsRefused(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// the program's provider (the first one set in this process), checked on this settings folder
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseProvider license = LicenseManager3.getCurrentLicense();
		license.validateLicense(false);
		MainFrame frame = ApplicationController.getInstance().create();
		// Help is the third menu, and License Status is its first item.
		JMenu help = frame.getJMenuBar().getMenu(2);
		JMenuItem status = (JMenuItem) help.getMenuComponent(0);
		assertEquals("License Status...", status.getText());
		SwingUtilities.invokeLater(status::doClick);

		LicenseStatusDialog dialog = window(LicenseStatusDialog.class, frame);
		String text = all(dialog, JEditorPane.class, new ArrayList<>()).get(0).getText();
		// With no licence file in the new settings folder, the dialog says what it could not find.
		assertTrue(text.contains("Could not find"), text);
		AbstractButton close = all(dialog, AbstractButton.class, new ArrayList<>()).stream()
				.filter(b -> "Close".equals(b.getText())).findFirst().get();
		SwingUtilities.invokeAndWait(close::doClick);
		// Close (not Quit) only closes the dialog: the studio goes on
		assertFalse(dialog.isShowing());
		assertTrue(frame.isShowing());
	}

	@Test
	void anImportedLicenceFileThatIsNotSignedByTheMakerIsRefused(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// the program's provider (the first one set in this process), checked on this settings folder
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseProvider license = LicenseManager3.getCurrentLicense();
		license.validateLicense(false);
		File file = tmp.resolve("mine.lic").toFile();
		// Not signed, so the check that follows the import must refuse it.
		Files.writeString(file.toPath(), "property_user=me\nsignature=00ff\n");
		MainFrame frame = ApplicationController.getInstance().create();
		SwingUtilities.invokeLater(((JMenuItem) frame.getJMenuBar().getMenu(2).getMenuComponent(0))::doClick);
		LicenseStatusDialog dialog = window(LicenseStatusDialog.class, frame);
		AbstractButton importButton = all(dialog, AbstractButton.class, new ArrayList<>()).stream()
				.filter(b -> "Import License...".equals(b.getText())).findFirst().get();
		SwingUtilities.invokeLater(importButton::doClick);
		// The file chooser is owned by the status dialog, not by the main window.
		JDialog chooserDialog = window(JDialog.class, dialog);
		JFileChooser chooser = all(chooserDialog, JFileChooser.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The status dialog closes after the import; this waits up to 5 s for that.
		for (int i = 0; i < 50 && dialog.isShowing(); i++) {
			Thread.sleep(100);
		}
		// the file is taken into the settings folder and checked again: refused
		assertFalse(dialog.isShowing());
		assertTrue(new File(ProductSettings.getConfigFile(), "license/license.lic").isFile());
		assertTrue(license.isRestricted());
		assertEquals(LicenseStatus.Invalid, license.getStatus());
	}

	@Test
	void toolsCloudServerConnectsToTheServerEntered(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// Port 0 lets the server take a free port, read back with getPort. Project "1" is the one
		// entered in the last field below.
		CloudServerStandIn server = new CloudServerStandIn(0);
		server.getFacade().addProject("1", "Default");
		server.getFacade().addUser("admin", "secret", "Admin", "1");
		server.start();
		try {
			MainFrame frame = ApplicationController.getInstance().create();
			JMenuItem cloud = (JMenuItem) frame.getJMenuBar().getMenu(1).getMenuComponent(1);
			assertEquals("Cloud Server...", cloud.getText());
			SwingUtilities.invokeLater(cloud::doClick);
			CloudServerPropertiesDialog dialog = window(CloudServerPropertiesDialog.class, null);
			List<JTextField> fields = all(dialog, JTextField.class, new ArrayList<>());
			// Field order in the dialog is host, port, user, password, project. The wrong password
			// goes first.
			String[] values = { "127.0.0.1", String.valueOf(server.getPort()), "admin", "wrong", "1" };
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < values.length; i++) {
					fields.get(i).setText(values[i]);
				}
			});
			AbstractButton ok = all(dialog, AbstractButton.class, new ArrayList<>()).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();
			SwingUtilities.invokeAndWait(ok::doClick);
			// the settings check answers and nothing is stored
			String answer = all(dialog, JLabel.class, new ArrayList<>()).get(0).getText();
			assertTrue(answer.startsWith("Bad Credentials") && answer.contains("blocked"), answer);
			assertTrue(dialog.isShowing());
			assertEquals(null, CloudServerManager.getInstance().getFirstServerName());

			SwingUtilities.invokeAndWait(() -> {
				// Index 3 is the password field.
				fields.get(3).setText("secret");
				ok.doClick();
			});

			CloudServerManager manager = CloudServerManager.getInstance();
			String name = null;
			// The server is stored only after the check passes; polled up to 5 s.
			for (int i = 0; i < 50 && name == null; i++) {
				Thread.sleep(100);
				name = manager.getFirstServerName();
			}
			// The stored server name begins with host:port:user.
			assertTrue(name.startsWith("127.0.0.1:" + server.getPort() + ":admin"), name);
			assertTrue(manager.isServerReady(name));
			assertFalse(CloudServerManager.accessBlocked);
			// stored encrypted, as the cloud clients read it
			assertFalse(AppConfiguration.getInstance().getProperty("cloudserver.list").contains(":secret:"));
			assertEquals(server.getFacade().getAccessKey("admin"), CloudEvent.getForCurrentUser().getAccessKey());
			// Removed so no server entry carries into other tests. The server itself stops in
			// finally whatever happens.
			manager.removeServer(name);
		} finally {
			server.stop();
		}
	}
}
