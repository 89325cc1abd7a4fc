package imagestudio.app.ui.swing.style;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the forms.
 */
public class Theme {
	/**
	 * Color and Font are immutable, so these shared instances cannot be changed.
	 */
	public static final Color accentColor = new Color(0x1A5FB4);
	public static final Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
}
