/*
 * Button that paints no border or content area of its own and shows a label filling its center, so
 * only the label is visible.
 */
package com.torlelin.lcmt.completion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JLabel;

public class LabelButton extends JButton {

	public LabelButton(JLabel label, Color background) {
		setOpaque(false);
		setBorder(null);
		setContentAreaFilled(false);
		setLayout(new BorderLayout());
		setLabel(label, background);
	}
	public void setLabel(JLabel label, @Nullable Color background) {
		// removeAll lets a later call replace the earlier label. A null label leaves the button
		// empty, and a null background makes the label transparent.
		removeAll();
		if (label != null) {
			setMinimumSize(label.getPreferredSize());
			setPreferredSize(label.getPreferredSize());
			label.setBackground(background);
			label.setFont(new Font("serif", Font.PLAIN, 14));
			label.setForeground(java.awt.Color.BLACK);
			label.setOpaque(background != null);
			add(label, BorderLayout.CENTER);
		}
		
	}
}
