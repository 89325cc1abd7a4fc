package com.torlelin.lcmt.form;

import javax.swing.ImageIcon;

/**
 * One choice of a selection field: its key, the value it stands for, the name shown and an optional icon.
 */
public class ListItem {
	public final Object key;
	public final Object value;
	public final String displayName;
	public final ImageIcon icon;

	public ListItem(Object key, Object value, String displayName, ImageIcon icon) {
		this.key = key;
		this.value = value;
		this.displayName = displayName;
		this.icon = icon;
	}

	@Override
	public String toString() {
		// Swing lists and combo boxes render toString, so displayName is the text the user sees.
		return displayName;
	}
}
