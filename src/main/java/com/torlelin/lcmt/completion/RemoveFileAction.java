/*
 * Button action bound to one file when created. Clicking it removes that file's row through the
 * owning panel, which ignores files already removed.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

class RemoveFileAction extends AbstractAction {
	final File file;
	final FileDropPanel owner;
	RemoveFileAction(FileDropPanel owner, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.removeFile(file);
	}

}
