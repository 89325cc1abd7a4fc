package imagestudio.app.gui.swing.icons;

import imagestudio.app.ui.look.theme.Icons;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads an icon of the studio's resources at a given size.
 */
public class IconLoader {

	public static Icon load(String path, boolean cached, boolean disabledVariant, Dimension size) {
		ImageIcon icon = Icons.load(path, cached, disabledVariant);
		// A missing icon stays null; a null size keeps the icon's own size.
		if (icon == null || size == null) {
			return icon;
		}
		// Scaled anew on every call; the scaled icon is not cached.
		return new ImageIcon(icon.getImage().getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH));
	}
}
