/*
 * Rescales the preview dialog's image to follow user resizing. Each update rebuilds the label and
 * panel, packs the dialog and records the new size. The resize caused by that pack is skipped
 * through a flag. The image is never scaled above its original size.
 */
package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Component listener
 * 
 */
class ImageResizeListener extends ComponentAdapter {

	final ImagePreviewDialog dialog;

	ImageResizeListener(ImagePreviewDialog dialog) {
		this.dialog = dialog;

	}

	/**
	 * Starts true, so the first resize event seen is ignored.
	 */
	private boolean skipNextResize = true;

	private void updateImage(Image newImage) {
		ImageIcon icon = new ImageIcon(newImage);
		dialog.label = new JLabel(icon);
		dialog.label.setBorder(new EmptyBorder(0, 0, 0, 0));
		dialog.label.setPreferredSize(new Dimension(newImage.getWidth(null),
				newImage.getHeight(null)));
		dialog.panel = new JPanel();
		dialog.panel.setBorder(new EmptyBorder(0, 0, 0, 0));
		dialog.panel.add(dialog.label);
		dialog.setContentPane(dialog.panel);
		// Set before pack so the resize that pack triggers does not start another update.
		skipNextResize = true;
		dialog.pack();
		dialog.lastSize = dialog.getSize();
	}

	public void componentResized(ComponentEvent event) {
		if (skipNextResize) {
			skipNextResize = false;
		} else {
			double diffWidth = Math.abs(dialog.getSize().width
					- dialog.lastSize.width);
			double diffHeight = Math.abs(dialog.getSize().height
					- dialog.lastSize.height);
			// A resize that leaves the size unchanged is ignored.
			if (diffWidth == 0 && diffHeight == 0) {
				return;
			}
			// Content area size: window size minus insets, e.g. a 640-high window with 30 top and
			// 0 bottom insets gives 610.
			int newHeight = dialog.getSize().height - dialog.getInsets().bottom
					- dialog.getInsets().top;
			int newWidth = dialog.getSize().width - dialog.getInsets().left
					- dialog.getInsets().right;

			// If either dimension exceeds the original, the original is shown and pack shrinks the
			// window back around it.
			if ((newHeight > dialog.imageSize.height)
					|| (newWidth > dialog.imageSize.width)) {
				updateImage(dialog.image);
			} else // may scale
			{
				// first check if resized in the height direction
				if ((diffHeight == 0)
						|| (diffWidth / diffHeight > dialog.aspectRatio)) {
					updateImage(dialog.image.getScaledInstance(newWidth, -1,
							Image.SCALE_SMOOTH));
				} else {
					updateImage(dialog.image.getScaledInstance(-1, newHeight,
							Image.SCALE_SMOOTH));
				}
			}
		}
	}
}
