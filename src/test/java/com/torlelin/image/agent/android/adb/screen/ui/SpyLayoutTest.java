package com.torlelin.image.agent.android.adb.screen.ui;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/** The object spy's layout window (SpyPopupWindow): Layout opens it, Add to Layout lists the element (run under xvfb-run). */
@Timeout(60)
class SpyLayoutTest {

	@Test
	void addToLayoutListsTheSelectedElementInTheLayoutWindow(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("androidlayouttest");
		AdbStandInFixture.start().add(new StandInDevice("layout-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		assertTrue(waitFor(() -> find(bridge, "layout-1") != null && find(bridge, "layout-1").isOnline()));
		String programDir = AdbStandInFixture.useAdbClient(settings);
		BaseDevice2 device = AdbManager.createDeviceHandler(find(bridge, "layout-1"));
		PropertiesDialog[] dialog = new PropertiesDialog[1];
		try {
			DumpSelector selector = new DumpSelector(device.getDump());
			SwingUtilities.invokeAndWait(() -> {
				dialog[0] = new PropertiesDialog(new JFrame(), selector, device, null);
				// Without this listener the dialog does not learn of the search's selection.
				selector.addListener("dialog", dialog[0]); // as HierarchyTask joins them
				// The dialog is shown so that DialogFixture.showing can find its buttons.
				dialog[0].setVisible(true);
				dialog[0].xPathField.setText("xpath=//*[@class='android.widget.TextView']");
				dialog[0].applyXPathText();
			});
			// Two empty events let the queued search and then the selection run before anything is
			// read.
			SwingUtilities.invokeAndWait(() -> { });
			SwingUtilities.invokeAndWait(() -> { });
			PropertiesDialog d = dialog[0];
			// get() fails the test if the dialog has no Layout button.
			JButton layout = DialogFixture.showing(d, JButton.class).stream().filter(b -> "Layout".equals(b.getText())).findFirst().get();
			// the search selected the element; the user picks its class row and adds it
			SwingUtilities.invokeAndWait(() -> {
				// A raw MOUSE_CLICKED reaches mouse listeners; doClick would fire only action
				// listeners.
				layout.dispatchEvent(new MouseEvent(layout, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
				// The row whose second column holds the class is selected; if several match, the
				// last one stays selected.
				for (int row = 0; row < d.table.getRowCount(); row++) {
					if ("android.widget.TextView".equals(String.valueOf(d.table.getValueAt(row, 1)))) {
						d.table.setRowSelectionInterval(row, row);
					}
				}
				d.addLayoutItem.doClick();
			});
			// The Layout click is what opens the popup window.
			assertTrue(d.popupDialog.isShowing());
			String locators = d.popupDialog.getLocators();
			// Any attribute name is accepted, but there must be exactly one line, ending in a
			// newline.
			assertTrue(locators.matches("NATIVE xpath=//\\*\\[@\\w+='android.widget.TextView'\\]\n"), locators);
		} finally {
			if (dialog[0] != null)
				SwingUtilities.invokeAndWait(dialog[0].getOwner()::dispose);
			device.close();
			System.setProperty("user.dir", programDir);
		}
	}
}
