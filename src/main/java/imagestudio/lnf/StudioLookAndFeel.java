package imagestudio.lnf;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.log4j.Logger;

/**
 * Installs the studio's look and feel (Swing's Metal, with the studio's colours) when created.
 */
public class StudioLookAndFeel {
	private static final Logger _log = Logger.getLogger(StudioLookAndFeel.class);

	public StudioLookAndFeel() {
		try {
			// If this fails, the colours below are not set either; the failure is only logged.
			UIManager.setLookAndFeel(new MetalLookAndFeel());
			UIManager.put("Panel.background", ThemeColors.getInstance().getBackground());
			UIManager.put("Table.gridColor", ThemeColors.getInstance().getLineColor());
		} catch (Exception e) {
			_log.warn("Failed to install the look and feel", e);
		}
	}
}
