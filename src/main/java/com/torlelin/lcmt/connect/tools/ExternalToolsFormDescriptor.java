/*
 * Form spec for the external tools dialog, built by ExternalToolsLauncher; it reuses
 * ExternalToolsForm's fixed size and offers a single Done button handled by the launcher's form.
 */
package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;

import java.awt.Dimension;

class ExternalToolsFormDescriptor implements FormSpec {

	final ExternalToolsLauncher launcher;
	
	ExternalToolsFormDescriptor(ExternalToolsLauncher launcher) {
		this.launcher = launcher;
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormTitle()
	 */
	@Override
	public String getFormTitle() {
		return "Connect to External Tools";
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormSize()
	 */
	@Override
	public Dimension getFormSize() {
		return ExternalToolsForm.FORM_SIZE;
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormOperations()
	 */
	@Override
	public FormAction[] getFormOperations() {
		// Done is routed to the launcher's ExternalToolsForm, with the same string used for both
		// name and label.
		return new FormAction[] {
			new FormAction(launcher.form, "Done", "Done"),
		};
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getHelpLinkText()
	 */
	@Override
	public String getHelpLinkText() {
		// No help link is offered for this form.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getHelpLinkURL()
	 */
	@Override
	public String getHelpLinkURL() {
		return null;
	}
}
