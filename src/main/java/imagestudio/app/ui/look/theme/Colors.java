package imagestudio.app.ui.look.theme;

import java.awt.Color;

/**
 * Colours of the studio's bars.
 */
public class Colors {
	/**
	 * Opaque; the int constructor ignores any alpha bits.
	 */
	public static final Color TOOLBAR_BACKGROUND = new Color(0xEDEDED);
}
