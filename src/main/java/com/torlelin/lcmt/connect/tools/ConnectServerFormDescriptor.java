/*
 * Describes the Connect to Server dialog for a ToolConnectionForm: a fixed title, help links taken
 * from the form's current tool, and one button whose label follows that tool's connection state.
 */
package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;

import java.awt.Dimension;

class ConnectServerFormDescriptor implements FormSpec {

	final ToolConnectionForm form;
	
	/**
	 * Constructor
	 */
	ConnectServerFormDescriptor(ToolConnectionForm connectToolsForm) {
		form = connectToolsForm;
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormTitle()
	 */
	@Override
	public String getFormTitle() {
		return "Connect to Server";
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormSize()
	 */
	@Override
	public Dimension getFormSize() {
		// No preferred size is supplied for this form.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormOperations()
	 */
	@Override
	public FormAction[] getFormOperations() {
		// The operation name is always CONNECT_LABEL, so operationPerformed gets the same name
		// either way and chooses between connecting and disconnecting from the state. Only the
		// shown label flips to Disconnect when the tool is not IDLE.
		return new FormAction[] {
			new FormAction(form, ToolConnectionForm.CONNECT_LABEL, form.tool.getConnectionState() == ConnectionState.IDLE ? ToolConnectionForm.CONNECT_LABEL : "Disconnect"),
		};
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getHelpLinkText()
	 */
	@Override
	public String getHelpLinkText() {
		return form.tool.getHelpLinkText();
	}

	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getHelpLinkURL()
	 */
	@Override
	public String getHelpLinkURL() {
		return form.tool.getHelpLinkURL();
	}
}
