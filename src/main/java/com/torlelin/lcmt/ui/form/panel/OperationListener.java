/*
 * Starts a new background OperationTask for its form action on each button click, so the action
 * does not run on the event thread.
 */
package com.torlelin.lcmt.ui.form.panel;

import com.torlelin.lcmt.form.FormAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OperationListener implements ActionListener {
	final FormAction operation;
	final ListFormPanel owner;
	
	OperationListener(ListFormPanel owner, FormAction operation) {
		this.owner = owner;
		this.operation  = operation;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		new OperationTask(this, event).execute(); 
	}
}
