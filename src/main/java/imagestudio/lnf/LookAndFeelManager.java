package imagestudio.lnf;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The borders of the studio's look and feel.
 */
public class LookAndFeelManager {
	private static final LookAndFeelManager instance = new LookAndFeelManager();

	public static LookAndFeelManager getInstance() {
		return instance;
	}

	/** The border of a device screen panel. */
	public Border getBorder() {
		// A new border on each call, with the theme's line colour at that time.
		return BorderFactory.createLineBorder(LookAndFeelTheme.getInstance().getLineColor());
	}
}
