/*
 * An overlay for LoadingDialog that tints the area being repainted with its background colour at
 * the dialog's opacity, then draws the dialog's message in opaque black near the centre.
 */
package com.torlelin.lcmt.ui.form.dialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class GlassPane extends JPanel {
	final LoadingDialog dialog;
	
	GlassPane(LoadingDialog dialog, LayoutManager layout) {
		super(layout);
		this.dialog = dialog;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Only the clip region is filled, so a partial repaint tints just that area.
        Rectangle rect = g.getClipBounds();
        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dialog.opacity);
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(composite);
        g2d.setColor(getBackground());
        g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
        // The metrics come from the current font before Segoe UI is set, so the centring uses that
        // font's sizes.
        FontMetrics fm = g.getFontMetrics();
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        String s = dialog.message;
        // Putting back the old composite draws the text at full opacity.
        g2d.setComposite(oldComposite);
        g2d.setFont(new Font("Segoe UI", Font.PLAIN, 16));
        g2d.setColor(Color.BLACK);
        // For a 400 by 300 pane and a string 100 pixels wide, x is 200 - 50 = 150.
        g2d.drawString(s, width - fm.stringWidth(s) / 2, height - fm.getHeight() / 2);
	}
}
