package imagestudio.app.widget.infra;

import imagestudio.lnf.RenderingSettings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Painting helpers.
 */
public class GraphicsUtils {

	/** Anti-aliased shapes and the desktop's text hints. */
	public static void applyRenderingHints(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Null when the desktop gives no text hints; text then keeps the defaults.
		if (RenderingSettings.renderingHints != null) {
			g2.addRenderingHints(RenderingSettings.renderingHints);
		}
	}
}
