package imagestudio.app.ui.look.theme;

import imagestudio.actions.ActionRecorder;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * The studio's icons; null when the resource is missing.
 */
public class Icons {

	/** The icon at path (".png" added), cached when cached, in its greyed form when disabled. */
	public static ImageIcon load(String path, boolean cached, boolean disabled) {
		ImageIcon icon = cached ? ActionRecorder.getIcon(path) : ActionRecorder.loadIcon(path);
		if (icon == null || !disabled) {
			return icon;
		}
		// The look and feel may give no ImageIcon; the normal icon is then returned instead.
		javax.swing.Icon grey = UIManager.getLookAndFeel().getDisabledIcon(null, icon);
		return grey instanceof ImageIcon ? (ImageIcon) grey : icon;
	}
}
