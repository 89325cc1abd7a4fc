package com.torlelin.lcmt.ui.form.dialog;

import com.torlelin.utils.Reporter;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

class ActionTask extends SwingWorker {
	final ActionEvent event;
	final ButtonClickListener listener;
	
	ActionTask(ButtonClickListener listener, ActionEvent event) {
		this.listener = listener;
		this.event = event;
	}
	
	@Override
	protected Object doInBackground() {
		// The event's source component is passed on so the operation can tell which button fired.
		listener.operation.perform(event.getSource());
		return null;
	}

	@Override
	protected void done() {
		// get rethrows a failure of the operation: it is reported, and the dialog, whose overlay may
		// still be up, is closed.
		try {
			get();
		} catch (Exception e) {
			Reporter.reportError(e.getMessage(), listener.operation.title + " Failed");
			listener.owner.terminate();
		}
	}
}
