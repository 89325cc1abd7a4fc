package imagestudio.scriptbuilder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Greys a disabled form panel over its painted content.
 */
public class BackgroundPainter {
	private static final BackgroundPainter instance = new BackgroundPainter();
	/**
	 * White at alpha 120 of 255, which lightens whatever is painted under it.
	 */
	private static final Color DISABLED = new Color(255, 255, 255, 120);

	public static BackgroundPainter getInstance() {
		return instance;
	}

	/**
	 * Call this after the content has painted, since it paints over it. Only the clip area is
	 * filled; with no clip nothing is painted.
	 */
	public void paint(Graphics g, boolean enabled) {
		if (enabled) {
			return;
		}
		Rectangle clip = g.getClipBounds();
		if (clip != null) {
			g.setColor(DISABLED);
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}
	}
}
