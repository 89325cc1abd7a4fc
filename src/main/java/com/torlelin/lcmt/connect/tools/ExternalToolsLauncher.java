/*
 * Runnable that, when run, points the host dialog at a form spec built from itself, so the dialog
 * shows the external tools form.
 */
package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.connect.form.OperationFormDialog;

class ExternalToolsLauncher implements Runnable {

	final ExternalToolsForm form;
	final OperationFormDialog host;
	
	ExternalToolsLauncher(ExternalToolsForm form, OperationFormDialog connectionHost) {
		this.form = form;
		this.host = connectionHost;
	}

	@Override
	public void run() {
		// Create form
		host.setFormSpec(new ExternalToolsFormDescriptor(this));
	}

}
