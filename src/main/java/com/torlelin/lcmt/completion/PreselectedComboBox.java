/*
 * Combo box of ListItem values that starts with nothing selected, so the renderer shows the hint.
 * It then preselects an item from the field value.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.ListItem;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class PreselectedComboBox extends JComboBox {
	public PreselectedComboBox(Vector<ListItem> completions, FieldValue value, String hint) {
		super(completions);
		setBorder(new JTextField().getBorder());

		setRenderer(new ItemCellRenderer(hint));
		
		
		setSelectedItem(null);
		// Only the first key the iterator yields is used. An item whose key equals it wins;
		// otherwise the first item whose display name equals it is chosen. Example: key "b" with
		// items keyed a and b selects index 1.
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
				for (ListItem tuple :completions) {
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
