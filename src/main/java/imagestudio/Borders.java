package imagestudio;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Borders shared by the device windows.
 */
public class Borders {
	/**
	 * One shared instance; a border keeps no state per component.
	 */
	public static final Border windowBorder = BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY);
}
