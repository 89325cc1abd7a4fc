/*
 * List of ListItem values in which every item whose display name equals one of the field value's
 * keys starts out selected.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.ListItem;

import java.util.Vector;

import javax.swing.JList;

public class PreselectedMultiList extends JList {
	public PreselectedMultiList(Vector<ListItem> completions, FieldValue value) {
		super(completions);
		setOpaque(false);
		setCellRenderer(new ItemCellRenderer(null));
		

		for (Object key : value.selectedKeys) {
			if (key == null)
				continue;
			
			int i = 0;
			for (ListItem tuple : completions) {
				// Only display names are compared here, not item keys, and every equal item is
				// selected.
				if (key.equals(tuple.displayName)) {
					addSelectionInterval(i, i);
				}
				i++;
			}

		}

	}
}
