package com.torlelin.lcmt.ui.form.dialog;

import com.torlelin.lcmt.form.FormOperationsProvider;

import java.awt.Dimension;

/**
 * Represents a form specification. Provides different elements of the form to be built and presented
 * on the UI.
 */
public interface FormSpec extends FormOperationsProvider {
	/**
	 * Gets the form's title.
	 */
	public String getFormTitle();
	
	/**
	 * Gets the form's preferred size.
	 */
	public Dimension getFormSize();

	/**
	 * Gets the help link text.
	 */
	public String getHelpLinkText();
	
	/**
	 * Gets the help link URL.
	 */
	public String getHelpLinkURL();

}
