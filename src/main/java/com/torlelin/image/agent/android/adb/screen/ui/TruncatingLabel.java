/*
 * A label that fits its text to its current width by trimming it and appending "...", with the
 * full text shown as the tooltip. The untrimmed text is kept so TruncatingLabelListener can re-fit
 * it after each resize.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.FontMetrics;

import javax.swing.JLabel;

class TruncatingLabel extends JLabel {
	TruncatingLabel(PropertiesDialog owner, String txt) {
		super(txt);

		this.owner = owner;
		
		addComponentListener(new TruncatingLabelListener(this));
	}
	
	@Override
    public void setText(String text) {
        String clippedText = text;
        
        this.text = text;
 
        if ((text != null) && (getFont() != null)) {
            double width = getSize().getWidth();
            FontMetrics fm = getFontMetrics(getFont());
 
            // The budget is the width minus 10 pixels, and each pass drops two characters.
            // Example: an 11-character string tries 9, 7, 5 and so on until it fits with "...". At
            // zero width the budget is negative, so the text shrinks to at most one character
            // until a resize re-fits it.
            while (clippedText.length() > 1 && fm.stringWidth(clippedText + "...") > (width - 10)) {
                clippedText = clippedText.substring(0, clippedText.length() - 2);
            }
 
            // "..." is appended only when the text was actually trimmed.
            super.setText(clippedText + ((!clippedText.equals(text)) ? "..." : ""));
            super.setToolTipText(text);
        } else {
            super.setText(text);
        }
    }
	
	final PropertiesDialog owner;
	/**
	 * The full untrimmed text last passed to setText; it may be null.
	 */
	String text;
}
