/*
 * Reports one removed file to the field configuration as a REMOVE on a worker thread, with the
 * file wrapped in a one-element array and the drop panel as the source.
 */
package com.torlelin.lcmt.completion;

import java.io.File;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class RemoveFileTask extends SwingWorker<Object, Object> {
	final File file;
	final AttachmentListener owner;

	RemoveFileTask(AttachmentListener owner, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	protected Object doInBackground() {
		owner.config.valueChanged(FieldAction.REMOVE,
				FieldValue.ofFiles(new File[] { file }), owner.attachments);
		return null;
	}
}
