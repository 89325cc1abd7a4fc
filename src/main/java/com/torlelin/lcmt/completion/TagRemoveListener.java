/*
 * Remove-button listener for one chip. It removes the tag by name through the chip's panel, which
 * TagChip sets to the same panel passed in here.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TagRemoveListener implements ActionListener {
	final TagPanel panel;
	final String name;
	final TagChip chip;
	TagRemoveListener(TagChip chip, TagPanel panel, String n) {
		this.chip = chip;
		this.panel = panel;
		this.name = n;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		chip.panel.removeTag(name);
	}
}
