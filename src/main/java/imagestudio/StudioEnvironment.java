package imagestudio;

import java.awt.Frame;
import java.awt.Window;

/**
 * The studio's windows as the agent sees them.
 */
public class StudioEnvironment {
	private static final StudioEnvironment instance = new StudioEnvironment();

	public static StudioEnvironment getInstance() {
		return instance;
	}

	/**
	 * Brings to front the showing window whose title is title, or contains descriptor; false when
	 * there is none.
	 */
	public boolean focusWindow(String title, String descriptor) {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing()) {
				continue;
			}
			String t = w instanceof Frame ? ((Frame) w).getTitle()
					: w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
			// A window matches on an exact title or on a title containing descriptor. Windows with
			// no title, or not showing, are skipped, and the first match wins.
			if (t != null && (t.equals(title) || (descriptor != null && t.contains(descriptor)))) {
				w.toFront();
				w.requestFocus();
				return true;
			}
		}
		return false;
	}
}
