package com.torlelin.lcmt.ui.form.dialog;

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
}
