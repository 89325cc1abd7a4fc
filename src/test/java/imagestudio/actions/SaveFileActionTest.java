package imagestudio.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imagestudio.FileChooserFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Saving a capture as SaveScreenshotAction does it, through the remembering file chooser. */
class SaveFileActionTest {

	/**
	 * Depth-first search for the first JFileChooser inside c; returns null when there is none.
	 */
	private static JFileChooser chooser(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser) {
				return (JFileChooser) child;
			}
			if (child instanceof Container && chooser((Container) child) != null) {
				return chooser((Container) child);
			}
		}
		return null;
	}

	@Test
	@Timeout(30)
	void theCopyGetsItsExtensionAndTheNextChooserOpensInItsFolder(@TempDir Path tmp) throws Exception {
		System.setProperty("user.home", tmp.toString());
		File source = tmp.resolve("capture-1.png").toFile();
		Files.write(source.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		File folder = Files.createDirectory(tmp.resolve("shots")).toFile();

		SaveFileAction save = new SaveFileAction("Capture Screen", null, "png", source);
		// Posted, so this thread stays free to find and answer the chooser the action shows.
		SwingUtilities.invokeLater(() -> save.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)));
		JFileChooser chooser = null;
		// Polls up to 100 × 100 ms = 10 s. A chooser never found fails at the next line.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					chooser = chooser((JDialog) w);
				}
			}
		}
		assertEquals("Capture Screen", chooser.getDialogTitle());
		assertEquals(source.getName(), chooser.getSelectedFile().getName());
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			// No extension is typed; the action adds "png", so the copy is login.png.
			shown.setSelectedFile(new File(folder, "login"));
			shown.approveSelection();
		});
		// Waits until the events queued by approving have run, so the copy exists before it is
		// checked.
		SwingUtilities.invokeAndWait(() -> { });

		File saved = new File(folder, "login.png");
		assertTrue(saved.isFile());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
		// The next chooser starts in the folder just saved into, not in the directory passed to
		// it.
		assertEquals(folder, FileChooserFactory.create("save.png", tmp.toString(), false).getCurrentDirectory());
	}
}
