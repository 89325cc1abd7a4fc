package com.torlelin.lcmt.ui.form.panel;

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
		// The clicked component is passed as the operation's source.
		listener.operation.perform(event.getSource());
		return null;
	}
}
