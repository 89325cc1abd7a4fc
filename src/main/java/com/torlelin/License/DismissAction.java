/*
 * Action that only disposes its NoConnectionDialog; that dialog's retry button uses it.
 */
package com.torlelin.License;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DismissAction extends AbstractAction {
	final NoConnectionDialog dialog;
	DismissAction(NoConnectionDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void actionPerformed(ActionEvent arg0) {
		dialog.dispose();
	}
}
