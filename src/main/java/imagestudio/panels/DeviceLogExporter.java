package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.settings.ProductSettings;

import imagestudio.Dialogs;
import imagestudio.FileChooserFactory;
import imagestudio.ProgressDialog;

import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

/**
 * Exports a device's log folder as a zip file the user chooses.
 */
public class DeviceLogExporter {

	/** The zip file to write, or null when the user cancels. */
	public static String chooseLogFile(AbstractDevice device) {
		JFileChooser chooser = FileChooserFactory.create("device.log", System.getProperty("user.home"), false);
		// The suggested file is NAME-log.zip in the chooser's starting folder.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), device.getDeviceInfo().getName() + "-log.zip"));
		if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		String path = chooser.getSelectedFile().getAbsolutePath();
		// Appends .zip unless it is already there, in any case: "logs" becomes "logs.zip", "A.ZIP"
		// is kept.
		return path.toLowerCase().endsWith(".zip") ? path : path + ".zip";
	}

	public static ProgressDialog createProgressDialog() {
		// Shown indeterminate before it is returned; nothing here closes it.
		ProgressDialog dialog = new ProgressDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), false, false);
		dialog.setTitle("Exporting Device Log");
		dialog.setIndeterminate(true);
		dialog.setVisible(true);
		return dialog;
	}

	/** The folder the device's logs are written to: logs/NAME in the settings folder. */
	public static String getLogFolder(AbstractDevice device) {
		return new File(new File(ProductSettings.getConfigFile(), "logs"), device.getDeviceInfo().getName()).getAbsolutePath();
	}

	/** Zips every file under folder into path, with paths relative to folder. */
	public static void exportLog(String path, String folder) throws IOException {
		Path root = new File(folder).toPath();
		if (!Files.isDirectory(root)) {
			throw new IOException("There is no log folder " + folder);
		}
		List<Path> files;
		// The walk's stream is closed by try-with-resources. Files are collected first, so the zip
		// is written from a fixed list.
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		// An existing file at path is overwritten.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
			for (Path f : files) {
				// Zip entry names use '/', so a Windows path a\b.log becomes a/b.log.
				zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, zip);
				zip.closeEntry();
			}
		}
	}

	/** Shows the exported file's folder. */
	public static void openFile(String path) throws IOException {
		if (Desktop.isDesktopSupported()) {
			// Opens the containing folder, not the zip. Does nothing where Desktop is unsupported.
			Desktop.getDesktop().open(new File(path).getParentFile());
		}
	}

	public static void showError(Exception e) {
		new Dialogs().showError("Failed to export the device log: " + e.getMessage(), "Device Log");
	}
}
