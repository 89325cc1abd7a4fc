/*
 * Form spec for the Create Issue dialog: a fixed 900 by 550 size, no help link, and Submit, Cancel
 * and Clear buttons that all go to the same ActivationRequest handler.
 */
package com.torlelin.lcmt.issue;

import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;

import java.awt.Dimension;

class IssueFormDescriptor implements FormSpec {

	final ActivationRequest handler;
	
	IssueFormDescriptor(ActivationRequest handler) {
		this.handler = handler;
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormTitle()
	 */
	@Override
	public String getFormTitle() {
		return "Create Issue";
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormSize()
	 */
	@Override
	public Dimension getFormSize() {
		return new Dimension(900, 550);
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getFormOperations()
	 */
	@Override
	public FormAction[] getFormOperations() {
		// Each action passes one string for both its name and its label, and all three actions
		// share the handler.
		return new FormAction[] {
			new FormAction(handler, "Submit", "Submit"),
			new FormAction(handler, "Cancel", "Cancel"),
			new FormAction(handler, "Clear", "Clear"),
		};
	}
	
	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.ui.form.dialog.FormSpec#getHelpLinkText()
	 */
	@Override
	public String getHelpLinkText() {
		// No help link is offered for the issue form.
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
