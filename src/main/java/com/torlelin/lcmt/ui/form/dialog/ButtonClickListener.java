/*
 * Runs a dialog button's form action on a new background ActionTask for each click, keeping the
 * owning LoadingDialog so that a failed action can close it.
 */
package com.torlelin.lcmt.ui.form.dialog;

import com.torlelin.lcmt.form.FormAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonClickListener implements ActionListener {
	final FormAction operation;
	final LoadingDialog owner;
	
	ButtonClickListener(LoadingDialog owner, FormAction operation) {
		this.owner = owner;
		this.operation = operation;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		new ActionTask(ButtonClickListener.this, e).execute(); 
	}
}
