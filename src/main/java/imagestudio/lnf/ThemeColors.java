package imagestudio.lnf;

import java.awt.Color;

/**
 * The studio's colours.
 */
public class ThemeColors {
	private static final ThemeColors instance = new ThemeColors();

	public static ThemeColors getInstance() {
		return instance;
	}

	/** The colour of a prompt shown in an empty field. */
	public Color getHintColor() {
		return Color.GRAY;
	}

	public Color getLineColor() {
		// A new Color on each call; compare with equals, not ==.
		return new Color(0xC8C8C8);
	}

	public Color getBackground() {
		return new Color(0xF2F2F2);
	}
}
