package imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.StubDevice;
import com.torlelin.image.agent.ConfigurationDialog;
import com.torlelin.image.agent.Controller;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.DialogFixture;

import imagestudio.app.controller.ApplicationController;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's configuration dialog: when a client asks the agent for its configuration
 * (Controller.controllerUI.promptConfiguration) OK hands the values entered back to it.
 */
@Timeout(60)
class AgentConfigurationTest {

	/**
	 * Polls until a ConfigurationDialog is showing. The array lets the lambda hand the found
	 * dialog back.
	 */
	private static ConfigurationDialog showing() throws InterruptedException {
		ConfigurationDialog[] found = new ConfigurationDialog[1];
		DialogFixture.waitFor(() -> (found[0] = (ConfigurationDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof ConfigurationDialog && w.isShowing()).findFirst().orElse(null)) != null);
		return found[0];
	}

	private static void click(ConfigurationDialog dialog, String text) throws Exception {
		JButton button = DialogFixture.showing(dialog, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
		// Clicked on the event thread and waited for, so the click's effects exist before the next
		// step.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	void okHandsTheEnteredPortAndTheLockedDeviceToTheAgent(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("agentconfigtest");
		// a device that a client has locked (AbstractDevice.isLocked itself always answers false)
		StubDevice device = new StubDevice("config-1") {
			@Override
			public boolean isLocked() {
				return true;
			}
		};
		DeviceManager.getInstance().addDevice(device);
		// The locked device is added before the controller is created.
		ApplicationController.getInstance().create();

		// promptConfiguration waits until the dialog closes, so it runs off this thread while the
		// test drives the dialog.
		CompletableFuture<String[]> values = CompletableFuture.supplyAsync(() -> Controller.controllerUI.promptConfiguration());
		ConfigurationDialog dialog = showing();
		click(dialog, "Advanced...");
		// The port field is found by the value 8889 it shows before editing.
		JTextField port = DialogFixture.showing(dialog, JTextField.class).stream().filter(f -> "8889".equals(f.getText())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> port.setText("8890"));
		click(dialog, "OK");
		String[] got = values.get();
		// Index 1 holds the port and index 3 holds the selected device's toString.
		assertEquals("8890", got[1]);
		assertEquals(device.toString(), got[3]);
	}
}
