/*
 * Combo box of SearchFilterType values; each selection action makes its PropertiesDialog owner
 * reapply the XPath text through FilterTypeListener.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JComboBox;

class FilterTypeComboBox extends JComboBox<SearchFilterType> {
	FilterTypeComboBox(PropertiesDialog owner, SearchFilterType[] filters) {
		super(filters);

		this.owner = owner;

		addActionListener(new FilterTypeListener(this));
	}

	final PropertiesDialog owner;
}
