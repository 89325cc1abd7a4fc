package com.torlelin.lcmt.ui.form.panel;

import com.torlelin.lcmt.form.FormOperationsProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Supplies the form operations along with where and how the form panel is placed.
 */
public abstract class FormContainerPanel implements FormOperationsProvider {
	/**
	 * Get the container to which the form panel is added.
	 */
	public abstract JComponent getContainer();
	
	/**
	 * Get the panel's constraint within the container - defaults to BorderLayout.CENTER.
	 */
	public Object getConstraint() { return BorderLayout.CENTER; }
}
