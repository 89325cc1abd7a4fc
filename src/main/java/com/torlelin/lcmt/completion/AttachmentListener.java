/*
 * Connects the attachment drop panel to the field configuration: each added or removed file starts
 * its own background task, so these callbacks return at once without waiting for the
 * configuration.
 */
package com.torlelin.lcmt.completion;

import java.io.File;

import com.torlelin.lcmt.form.FormField;

class AttachmentListener implements FileSelectionListener {
	/**
	 * The add and remove tasks read this and the drop panel straight from the listener; the add
	 * task also removes the file from the panel again when its report fails.
	 */
	final FormField config;
	final FileDropPanel attachments;
	final FieldPanel panel;

	AttachmentListener(FieldPanel panel, FormField config,
			FileDropPanel attachments) {
		this.panel = panel;
		this.config = config;
		this.attachments = attachments;
	}

	@Override
	public void fileAdded(Object source, File file) {
		new AddFileTask(this, file).execute();
	}

	@Override
	public void fileRemoved(Object source, File file) {
		new RemoveFileTask(this, file).execute();
	}
}
