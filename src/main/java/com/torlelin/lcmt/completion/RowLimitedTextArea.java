/*
 * Text area whose preferred height is at least rowCount lines of its font, with the width left as
 * Swing computes it.
 */
package com.torlelin.lcmt.completion;

import java.awt.Dimension;

import javax.swing.JTextArea;

class RowLimitedTextArea extends JTextArea {
	final int rowCount;
	final FieldPanel panel;

	RowLimitedTextArea(FieldPanel panel, int rowCount) {
		this.panel = panel;
		this.rowCount = rowCount;
	}

	@Override
	public Dimension getPreferredSize() {
		// For example, a 16-pixel line and 3 rows ask for at least 48 pixels; taller content keeps
		// its own height.
		return new Dimension((int) super.getPreferredSize().getWidth(), Math
				.max((int) super.getPreferredSize().getHeight(), getFontMetrics(
						getFont()).getHeight()
						* rowCount));
	}
}
