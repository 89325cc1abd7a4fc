/*
 * Opens a file chooser when the panel's Browse button is pressed. The one file the user picks goes
 * to the panel's addFile with error dialogs turned on.
 */
package com.torlelin.lcmt.completion;

import imagestudio.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class BrowseFileAction extends AbstractAction {
	private final String startDirectory;
	final FileDropPanel owner;
	public BrowseFileAction(FileDropPanel owner, String startDirectory) {
		this.owner = owner;
		this.startDirectory = startDirectory;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// The panel's directory is passed only if it is still a directory at click time; otherwise
		// null is passed. The startPath given to the panel's constructor is the first argument.
		JFileChooser chooser = FileChooserFactory.createFileChooser(startDirectory, (owner.startDirectory != null && owner.startDirectory.isDirectory()) ? owner.startDirectory.getAbsolutePath() : null, false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setApproveButtonText("Add");
        int option = chooser.showOpenDialog(FieldPanel.findWindow(owner));
        // Cancelling or closing the dialog adds nothing.
        if (option == JFileChooser.APPROVE_OPTION) {
        	File file = chooser.getSelectedFile();
            owner.addFile(file, true);
        }
		
	}
}
