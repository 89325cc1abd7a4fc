package imagestudio.lnf;

import java.awt.Color;

/**
 * The theme of the installed look and feel.
 */
public class LookAndFeelTheme {
	private static final LookAndFeelTheme instance = new LookAndFeelTheme();

	public static LookAndFeelTheme getInstance() {
		return instance;
	}

	public Color getLineColor() {
		// Delegates to ThemeColors, so both give the same line colour.
		return ThemeColors.getInstance().getLineColor();
	}
}
