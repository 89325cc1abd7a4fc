package imagestudio;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageStudioAppTest {

	/**
	 * Collects the text of every button at any depth.
	 */
	private static List<String> buttons(Container c, List<String> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton) {
				found.add(((AbstractButton) child).getText());
			}
			if (child instanceof Container) {
				buttons((Container) child, found);
			}
		}
		return found;
	}

	@Test
	void withoutALicenceTheStartStopsAtTheLicenceDialog(@TempDir Path tmp) throws Exception {
		// a fresh settings folder (java.io.tmpdir/seetest) holding no licence file
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		// main waits behind the licence dialog, so it runs on its own thread. Being a daemon, the
		// thread can't keep the JVM alive.
		Thread start = new Thread(() -> {
			try {
				ImageStudioApp.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "studio-start");
		start.setDaemon(true);
		start.start();

		LicenseStatusDialog dialog = null;
		// Up to 300 polls of 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && dialog == null; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof LicenseStatusDialog && w.isShowing()
						&& buttons((LicenseStatusDialog) w, new ArrayList<>()).containsAll(List.of("Import License...", "Quit"))) {
					dialog = (LicenseStatusDialog) w;
				}
			}
			Thread.sleep(100);
		}
		assertNotNull(dialog, "licence dialog with Import License... and Quit");
		// the start waits behind the dialog: no main window, no agent
		assertTrue(start.isAlive());
		assertNull(ImageStudioApp.application);
	}
}
