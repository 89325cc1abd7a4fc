package imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxySettingsTest {

	/**
	 * Collects every component of the given type at any depth.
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

	/**
	 * Up to 100 polls of 50 ms, about 5 seconds. Gives null if no dialog with that title appears.
	 */
	private static Dialog waitForDialog(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Clicks every button with this text, all in one event-thread task.
	 */
	private static void click(Dialog d, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : all(d, AbstractButton.class, new ArrayList<>())) {
				if (text.equals(b.getText())) {
					b.doClick();
				}
			}
		});
	}

	/** Opens the dialog as the Tools menu does, types host and port, and presses the given button. */
	private static Dialog enter(String host, String port) throws Exception {
		// invokeLater, because the dialog is modal and invokeAndWait would block here.
		SwingUtilities.invokeLater(() -> ProxySettings.getInstance().showDialog(null));
		Dialog d = waitForDialog("Proxy Settings");
		assertNotNull(d);
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = all(d, JTextField.class, new ArrayList<>());
			// The first text field is the host and the second is the port, in component order.
			fields.get(0).setText(host);
			fields.get(1).setText(port);
		});
		click(d, "Use a proxy");
		click(d, "OK");
		return d;
	}

	@Test
	void okAppliesAndStoresTheProxyABadPortChangesNothing(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("shelltest");
		// Cleared so the assert below can only see a value set by OK.
		System.clearProperty("http.proxyHost");

		enter("127.0.0.1", "3128");
		// An empty task, so the event thread finishes the events queued by OK.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		// The proxy is applied to https as well as http.
		assertEquals("3128", System.getProperty("https.proxyPort"));
		Properties stored = new Properties();
		// The choice is also stored in app.properties in the settings folder.
		try (FileReader r = new FileReader(new File(ProductSettings.getConfigFile(), "app.properties"))) {
			stored.load(r);
		}
		assertEquals("true", stored.getProperty("proxy.enabled"));
		assertEquals("3128", stored.getProperty("proxy.port"));

		// "31x" is not a number. A dialog titled "Proxy Settings" shows again and must be closed.
		enter("127.0.0.2", "31x");
		Dialog error = waitForDialog("Proxy Settings");
		assertNotNull(error);
		click(error, "OK");
		// The bad port leaves the earlier proxy applied.
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertNull(waitForDialogGone());
		// Cleared so later tests in this JVM don't go through the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/**
	 * Gives null once no "Proxy Settings" dialog is showing, checking for about 2 seconds.
	 * Otherwise returns the one still open.
	 */
	private static Dialog waitForDialogGone() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			boolean open = false;
			for (Window w : Window.getWindows()) {
				open |= w instanceof Dialog && w.isShowing() && "Proxy Settings".equals(((Dialog) w).getTitle());
			}
			if (!open) {
				return null;
			}
			Thread.sleep(50);
		}
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && "Proxy Settings".equals(((Dialog) w).getTitle())) {
				return (Dialog) w;
			}
		}
		return null;
	}
}
