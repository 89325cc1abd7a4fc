package imagestudio;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * File choosers that remember the last folder per key, and small window / editor helpers.
 */
public class FileChooserFactory {
	/**
	 * One node for the whole package, so keys from every chooser share a namespace.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(FileChooserFactory.class);
	/**
	 * Chooser key to absolute folder path; guarded by the class lock, as are the static
	 * synchronized methods.
	 */
	private static final Map<String, String> lastDirs = new HashMap<String, String>();

	/** Loads the remembered folders before a chooser or the desktop opens a file. */
	public static synchronized void prepare() {
		// A failing read of the stored keys keeps whatever was loaded before it.
		try {
			for (String key : prefs.keys()) {
				lastDirs.put(key, prefs.get(key, null));
			}
		} catch (Exception e) {
			// no stored folders
		}
	}

	/** Stores the remembered folders. */
	public static synchronized void refresh() {
		// Rewrites every remembered folder, not just the one that changed.
		for (Map.Entry<String, String> e : lastDirs.entrySet()) {
			prefs.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * A chooser that opens in the folder last chosen under key (else defaultDir) and remembers the
	 * folder of the next approved choice.
	 */
	public static JFileChooser create(String key, String defaultDir, boolean directoriesOnly) {
		String dir;
		synchronized (FileChooserFactory.class) {
			dir = lastDirs.get(key);
		}
		// A remembered folder that has since been deleted or renamed falls back to defaultDir.
		if (dir == null || !new File(dir).isDirectory()) {
			dir = defaultDir;
		}
		JFileChooser chooser = new JFileChooser(dir) {
			@Override
			public void approveSelection() {
				// The selection is read after approval so only a confirmed choice is remembered.
				super.approveSelection();
				File f = getSelectedFile();
				if (f != null) {
					// A chosen folder is remembered itself; for a chosen file, its parent folder
					// is remembered.
					File folder = f.isDirectory() ? f : f.getParentFile();
					if (folder != null) {
						synchronized (FileChooserFactory.class) {
							lastDirs.put(key, folder.getAbsolutePath());
						}
						// Called outside the block above because it takes the same lock again.
						refresh();
					}
				}
			}
		};
		if (directoriesOnly) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return chooser;
	}

	/** A chooser in currentDir when given, else in startDirectory. */
	public static JFileChooser createFileChooser(String startDirectory, String currentDir, boolean directoriesOnly) {
		// This chooser remembers nothing between uses.
		JFileChooser chooser = new JFileChooser(currentDir != null ? currentDir : startDirectory);
		if (directoriesOnly) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return chooser;
	}

	/** A read-only HTML pane whose links open in the browser. */
	public static JEditorPane createEditorPane() {
		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.addHyperlinkListener(e -> {
			// Acts only on a click, not on hover; a link that gives no URL is ignored.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				try {
					// Desktop browsing can throw where it is unsupported, which the catch below
					// absorbs.
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					// no browser on this machine
				}
			}
		});
		return pane;
	}

	/** Gives each field a Cut / Copy / Paste popup menu. */
	public static void install(JTextComponent[] fields) {
		for (JTextComponent field : fields) {
			JPopupMenu menu = new JPopupMenu();
			// Actions come from the field's own action map, so each item acts on that field.
			addItem(menu, field, DefaultEditorKit.cutAction, "Cut");
			addItem(menu, field, DefaultEditorKit.copyAction, "Copy");
			addItem(menu, field, DefaultEditorKit.pasteAction, "Paste");
			field.setComponentPopupMenu(menu);
		}
	}

	private static void addItem(JPopupMenu menu, JTextComponent field, String action, String text) {
		JMenuItem item = new JMenuItem(field.getActionMap().get(action));
		// Replaces the name the action would give the item with a readable label.
		item.setText(text);
		menu.add(item);
	}

	public static Window findWindow(Component c) {
		// Null gives null, and a window is its own window.
		if (c == null || c instanceof Window) {
			return (Window) c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}

	/** True when c is container itself or lies inside it. */
	public static boolean isWithin(Component c, Component container) {
		// Null for either argument gives false.
		return c != null && container != null && (c == container || SwingUtilities.isDescendingFrom(c, container));
	}
}
