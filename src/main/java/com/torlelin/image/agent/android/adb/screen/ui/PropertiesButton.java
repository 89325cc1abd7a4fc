/*
 * Button bound to a PropertiesDialog; each click goes to PropertiesButtonListener, which records
 * it and moves the result navigation forward.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

class PropertiesButton extends JButton {
	PropertiesButton(PropertiesDialog dialog, String lbl) {
		super(lbl);
		
		this.dialog = dialog;
		
		addActionListener(new PropertiesButtonListener(this));
	}
		
	final PropertiesDialog dialog;
}
