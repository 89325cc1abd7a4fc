package imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.StubDevice;
import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.image.agent.appium.CapabilityManager;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;
import com.torlelin.settings.ProductSettings;

import imagestudio.actions.TableActions;
import imagestudio.app.controller.ApplicationController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The main window's Capabilities tab: the applications, and the capability fields of the one selected. */
@Timeout(60)
class CapabilitiesTabTest {

	@Test
	@SuppressWarnings("unchecked")
	void selectingAnAppShowsItsFieldsAndAnEditReachesTheManager(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("capabilitiestest");
		// A one-byte file in the settings folder's apk folder. The list shows it as "demo",
		// without the extension.
		File apk = new File(ProductSettings.getConfigFile(), "apk/demo.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 1 });
		// Gives the device table a row 0 to select.
		DeviceManager.getInstance().addDevice(new StubDevice("cap-1"));
		MainFrame frame = ApplicationController.getInstance().create();
		JTabbedPane tabs = DialogFixture.showing(frame.getMainPanel(), JTabbedPane.class).get(0);
		// Capabilities is the fourth tab, index 3.
		assertEquals("Capabilities", tabs.getTitleAt(3));
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(3));
		// The application list is taken to be the only list holding exactly one entry.
		JList<AppPackage> apps = DialogFixture.showing(frame.getMainPanel(), JList.class).stream()
				.filter(l -> l.getModel().getSize() == 1).findFirst().get();

		SwingUtilities.invokeAndWait(() -> {
			// The device row and the app are selected in one event-thread task.
			TableActions.getInstance().getDeviceTable().setRowSelectionInterval(0, 0);
			apps.setSelectedIndex(0);
		});
		AppPackage app = apps.getSelectedValue();
		assertEquals("demo", app.getName());
		// Selecting in the list also sets the manager's selected app.
		assertEquals(app, CapabilityManager.MANAGER.getSelectedApp());
		List<JCheckBox> boxes = DialogFixture.showing(frame.getMainPanel(), JCheckBox.class);
		// The order matters: index 0 is Install, which is clicked below.
		assertEquals(List.of("Install", "No Reset", "Instrument"),
				boxes.stream().map(JCheckBox::getText).collect(Collectors.toList()));

		// Install starts off, and a single click must turn it on in the manager.
		assertFalse(CapabilityManager.MANAGER.isCapabilityEnabled(app, CapabilityKey.INSTALL));
		SwingUtilities.invokeAndWait(boxes.get(0)::doClick);
		assertTrue(CapabilityManager.MANAGER.isCapabilityEnabled(app, CapabilityKey.INSTALL));
	}
}
