/*
 * Reports one added file to the field configuration on a worker thread, and takes the file back
 * out of the drop panel when that report fails.
 */
package com.torlelin.lcmt.completion;

import java.io.File;

import javax.swing.SwingWorker;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

class AddFileTask extends SwingWorker<Object, Object> {
	final File file;
	final AttachmentListener owner;

	AddFileTask(AttachmentListener owner, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	protected Object doInBackground() {
		owner.config.valueChanged(FieldAction.ADD,
				FieldValue.ofFiles(new File[] { file }), owner.attachments);
		return null;
	}

	@Override
	protected void done() {
		super.done();

		try {
			get();
		} catch (Exception e) {
			owner.attachments.removeFile(file);
		}
	}
}
