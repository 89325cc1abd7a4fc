/*
 * Shows one tag as a panel with a rounded gray border, the tag text and an "X" label button. The
 * button's listener removes the tag from the panel by its text.
 */
package com.torlelin.lcmt.completion;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TagChip extends JPanel {
	final TagPanel panel;
	public TagChip(TagPanel panel, String t) {
		super();
		this.panel = panel;
		setOpaque(false);
		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(new JLabel(t));
		
		JLabel label = new JLabel("X");
        JButton button = new LabelButton(label, Color.WHITE);
        button.addActionListener(new TagRemoveListener(this, panel, t));
		add(button);
		setBorder(BorderFactory.createLineBorder(Color.GRAY, 1, true));
	}
	
}
