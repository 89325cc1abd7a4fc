/*
 * A SwingWorker that performs a form action with the clicked component as its argument off the
 * event thread, then reports any failure on the event thread under the action's title.
 */
package com.torlelin.lcmt.ui.form.panel;

import com.torlelin.utils.Reporter;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

class OperationTask extends SwingWorker {
	final ActionEvent event;
	final OperationListener listener;
	
	OperationTask(OperationListener listener, ActionEvent event) {
		this.listener = listener;
		this.event = event;
	}

	@Override
	protected Object doInBackground() {
		listener.operation.perform(event.getSource());
		return null;
	}

	@Override
	protected void done() {
		// get rethrows a failure of the operation, which is reported.
		try {
			get();
		} catch (Exception e) {
			// When the action fails, get throws an ExecutionException whose message is the cause's
			// class name and message.
			Reporter.reportError(e.getMessage(), listener.operation.title + " Failed");
		}
	}
}
