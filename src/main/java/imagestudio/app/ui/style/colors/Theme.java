package imagestudio.app.ui.style.colors;

import java.awt.Color;

/**
 * Colours of the device screens.
 */
public class Theme {
	/**
	 * Color is immutable, so this shared instance cannot be changed.
	 */
	public static final Color BACKGROUND = new Color(0x2B2B2B);
}
