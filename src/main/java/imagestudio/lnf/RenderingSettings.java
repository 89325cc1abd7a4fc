package imagestudio.lnf;

import java.util.Map;

/**
 * The text rendering hints of the desktop, for components that paint text themselves.
 */
public class RenderingSettings {
	/**
	 * Read once at class load; null when the desktop gives none.
	 */
	public static final Map<?, ?> renderingHints = (Map<?, ?>) java.awt.Toolkit.getDefaultToolkit()
			.getDesktopProperty("awt.font.desktophints");

}
