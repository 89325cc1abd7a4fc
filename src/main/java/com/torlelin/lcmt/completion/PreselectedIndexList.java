/*
 * Single-selection list of ListItem values that selects the first item by default. It then moves
 * the selection to the item matching the field value's first key.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.ListItem;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class PreselectedIndexList extends JList {
	public PreselectedIndexList(Vector<ListItem> completions, FieldValue value) {
		super(completions);
		setOpaque(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ItemCellRenderer(null));
		// On an empty list JList ignores index 0, so nothing is selected.
		setSelectedIndex(0);
		
		
		// Matching tries item keys first and then display names; if nothing matches, index 0 stays
		// selected.
		if (!value.selectedKeys.isEmpty()) {
			Object key = value.selectedKeys.iterator().next();
			if (key != null) {
				int i = 0;
				for (ListItem tuple : completions) {
					if (key.equals(tuple.key)) {
						setSelectedIndex(i);
						return;
					}
					i++;
				}
				i = 0;
				for (ListItem tuple : completions) {
					if (key.equals(tuple.displayName)) {
						setSelectedIndex(i);
						return;
					}
					i++;
				}
			}
		}

	}
}
