/*
 * Renders ListItem values for lists and combo boxes with one label reused for every cell: each
 * call resets the colors, icon, text and font and returns the same label. A null value, which a
 * combo box with no selection passes for its display area, shows the hint in gray italics.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.ListItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ItemCellRenderer extends JLabel implements
        ListCellRenderer {

    private Font derivedFont;
	private final String hint;
    
    public ItemCellRenderer(String hint) {
        setOpaque(true);
        setHorizontalAlignment(LEFT);
        setVerticalAlignment(CENTER);
        this.hint = hint;
    }

    /*
     * This method finds the image and text corresponding
     * to the selected value and returns the label, set up
     * to display the text and image.
     */
    public Component renderItem(JList list,
                                       ListItem value,
                                       int index,
                                       boolean isSelected,
                                       boolean cellHasFocus) {
        ListItem item =  value;
        
        // When the hint is null, as the lists here pass it, the label's text is set to null and no
        // text appears.
        if (item == null) {
        	showHint(hint, list.getFont());
        	return this;
        }

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        //Set the icon and text.
        ImageIcon icon = item.icon == null ? null : item.icon;
        String name = item.displayName;
        setIcon(icon);
    	setText(name);
        setFont(list.getFont());

        return this;
    }
    
	protected void showHint(String hint, Font font) {
		// The italic font is derived from the first list font seen and then cached, so later hints
		// reuse it.
		if (derivedFont == null) {
			derivedFont = font.deriveFont(Font.ITALIC);
        }
        setText(hint);
        setFont(derivedFont);
        setForeground(Color.GRAY);
	}
    //This method is required by ListCellRenderer.
public Component getListCellRendererComponent(JList list,
                                       Object value,
                                       int index,
                                       boolean isSelected,
                                       boolean cellHasFocus) {
	// Any value that is not a ListItem fails this cast with a ClassCastException.
	return renderItem(list, (ListItem)value, index, isSelected, cellHasFocus);
}
	
}
