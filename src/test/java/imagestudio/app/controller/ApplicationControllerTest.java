package imagestudio.app.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import imagestudio.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window as the start creates it once the licence check has passed. */
class ApplicationControllerTest {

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

	@Test
	void mainWindowOpensWithMenusPanelsAndReportButton(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		MainFrame frame = ApplicationController.getInstance().create();
		try {
			assertTrue(frame.isShowing());
			assertSame(frame, ApplicationController.getInstance().getFrame());
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				menus.add(frame.getJMenuBar().getMenu(i).getText());
			}
			assertEquals(List.of("File", "Tools", "Help"), menus);
			JTabbedPane tabs = all(frame.getMainPanel(), JTabbedPane.class, new ArrayList<>()).get(0);
			assertEquals("Devices Script Events", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2));

			AbstractButton report = all(frame.getMainPanel().getToolBar(), AbstractButton.class, new ArrayList<>()).stream()
					.filter(b -> "Report".equals(b.getText())).findFirst().get();
			assertFalse(report.isEnabled());
			frame.getMainPanel().getToolBar().setReportEnabled(true);
			assertTrue(report.isEnabled());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
