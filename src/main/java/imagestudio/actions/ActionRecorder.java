package imagestudio.actions;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Base of the studio's actions: each use is written to the log (record) before the action's work
 * (performAction) runs. Also loads the studio's icons from /imagestudio/resources.
 */
public class ActionRecorder extends AbstractAction {
	protected static final Logger _log = Logger.getLogger(ActionRecorder.class);
	private static final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	public ActionRecorder(String name, String id) {
		super(name);
		putValue(Action.ACTION_COMMAND_KEY, id);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The use is logged before the work, so an action that throws is still in the log.
		record(String.valueOf(getValue(Action.NAME)), this);
		performAction(e);
	}

	/** The action's work; subclasses override it. */
	public void performAction(ActionEvent e) {
	}

	/** Writes a user's action, and the class that handled it, to the log. */
	public static void record(String name, Object source) {
		_log.info("User action: " + name + (source == null ? "" : " (" + source.getClass().getName() + ")"));
	}

	public static void recordAction(String name, Object source) {
		record(name, source);
	}

	/** Loads path + ".png" (or path itself when it names a file); null when there is no such image. */
	public static ImageIcon loadIcon(String path) {
		// The ".png" name is tried first, then the path as given.
		URL url = ActionRecorder.class.getResource(path + ".png");
		if (url == null) {
			url = ActionRecorder.class.getResource(path);
		}
		return url == null ? null : new ImageIcon(url);
	}

	/** loadIcon, cached. */
	public static synchronized ImageIcon getIcon(String path) {
		// A missing icon is cached as null too, so it is not looked up again. Synchronized because
		// the map is a plain HashMap.
		if (!icons.containsKey(path)) {
			icons.put(path, loadIcon(path));
		}
		return icons.get(path);
	}
}
