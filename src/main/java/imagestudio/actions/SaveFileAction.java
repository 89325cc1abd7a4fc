package imagestudio.actions;

import imagestudio.FileChooserFactory;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves a copy of a file where the user chooses; the extension is added when the name lacks it.
 */
public class SaveFileAction extends ActionRecorder {
	private final Component parent;
	private final String extension;
	private final File source;

	public SaveFileAction(String title, Component parent, String extension, File source) {
		super(title, "SaveFileAction");
		this.parent = parent;
		this.extension = extension;
		this.source = source;
	}

	@Override
	public void performAction(ActionEvent e) {
		JFileChooser chooser = FileChooserFactory.create("save." + extension, System.getProperty("user.home"), false);
		chooser.setDialogTitle(String.valueOf(getValue(NAME)));
		chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase() + " files", extension));
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), source.getName()));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File target = chooser.getSelectedFile();
		// The extension test ignores case: "shot.PNG" is kept, and "shot" becomes "shot.png" for
		// extension png.
		if (!target.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
			target = new File(target.getParentFile(), target.getName() + "." + extension);
		}
		// The check comes after the extension is added, so it asks about the file that will really
		// be written.
		if (target.exists() && JOptionPane.showConfirmDialog(parent, target + " exists. Replace it?", "Save",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Replacing is allowed, since the user has agreed or the file did not exist.
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception ex) {
			// Failures are thrown, not shown in a dialog.
			throw new IllegalStateException("Failed to save " + target + ": " + ex.getMessage(), ex);
		}
	}
}
