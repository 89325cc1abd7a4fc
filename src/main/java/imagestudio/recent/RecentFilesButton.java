package imagestudio.recent;

import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A button with a list of recent files: a click runs the button's listeners, a right click (or the
 * arrow) shows the list; picking a file tells the selection listener. The list, newest first and at
 * most max long, is kept in the history file, one path a line.
 */
public class RecentFilesButton<T extends File> extends JToolBar {
	private static final Logger _log = Logger.getLogger(RecentFilesButton.class);
	private final JButton button;
	private final JButton arrow = new JButton("\u25BE");
	private final int max;
	private final Class<T> type;
	private final Items items = new Items();
	private File historyFile;
	private RecentItemListener<T> selectionListener;

	public RecentFilesButton(Icon icon, int max, Class<T> type) {
		this.max = max;
		this.type = type;
		setFloatable(false);
		setBorderPainted(false);
		setOpaque(false);
		button = new JButton(icon);
		button.setFocusable(false);
		arrow.setFocusable(false);
		// Both the arrow and a right click on the icon open the list. A left click runs only the
		// button listeners.
		arrow.addActionListener(e -> showList());
		button.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					showList();
				}
			}
		});
		add(button);
		add(arrow);
	}

	public void addButtonListener(ActionListener listener) {
		button.addActionListener(listener);
	}

	public void setSelectionListener(RecentItemListener<T> listener) {
		this.selectionListener = listener;
	}

	/**
	 * The tip goes on the icon button, because the toolbar's own area is covered by its two
	 * children.
	 */
	@Override
	public void setToolTipText(String text) {
		button.setToolTipText(text);
	}

	/**
	 * The toolbar's own flag does not reach its children, so both buttons are set here too.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
		arrow.setEnabled(enabled);
	}

	/** Loads the list kept in file; entries whose file is gone are left out. */
	public void setHistoryFile(File file) {
		this.historyFile = file;
		// Cleared first, so a null, missing or unreadable file leaves an empty list rather than
		// the old one. A null file also turns saving off.
		items.files.clear();
		if (file != null && file.isFile()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					// Blank lines and paths that no longer exist are skipped and do not count
					// toward max. Lines past max are dropped. The file is not rewritten here, so
					// gone entries stay in it until the next save.
					if (!line.trim().isEmpty() && new File(line.trim()).exists() && items.files.size() < max) {
						items.files.add(create(line.trim()));
					}
				}
			} catch (Exception e) {
				_log.warn("Failed to read " + file, e);
			}
		}
	}

	/** Puts the file first (once) and saves the list. */
	public void addToList(T file) {
		// Entries are matched by absolute path, so a relative and an absolute form of one file
		// count once. With max 3 and [a, b, c]: adding b gives [b, a, c]; adding d then gives [d,
		// b, a].
		items.files.removeIf(f -> f.getAbsolutePath().equals(file.getAbsolutePath()));
		items.files.add(0, file);
		while (items.files.size() > max) {
			items.files.remove(items.files.size() - 1);
		}
		save();
	}

	public Items getItems() {
		return items;
	}

	/**
	 * T needs a public constructor taking the path as a String.
	 */
	private T create(String path) throws Exception {
		return type.getConstructor(String.class).newInstance(path);
	}

	private void save() {
		if (historyFile == null) {
			return;
		}
		List<String> lines = new ArrayList<String>();
		for (File f : items.files) {
			lines.add(f.getAbsolutePath());
		}
		try {
			// Creates the folder on the first save.
			historyFile.getParentFile().mkdirs();
			Files.write(historyFile.toPath(), lines, StandardCharsets.UTF_8);
		} catch (Exception e) {
			_log.warn("Failed to write " + historyFile, e);
		}
	}

	private void showList() {
		JPopupMenu menu = new JPopupMenu();
		if (items.files.isEmpty()) {
			JMenuItem none = new JMenuItem("No recent files");
			none.setEnabled(false);
			menu.add(none);
		}
		for (File f : items.files) {
			// The item shows only the name; the full path is in the tooltip, since two files can
			// share a name.
			JMenuItem item = new JMenuItem(f.getName());
			item.setToolTipText(f.getAbsolutePath());
			item.addActionListener(e -> {
				if (selectionListener != null) {
					selectionListener.onItemSelected(f);
				}
			});
			menu.add(item);
		}
		// The popup opens just below the icon button.
		menu.show(button, 0, button.getHeight());
	}

	/** The recent files, newest first. */
	public class Items {
		/**
		 * getFiles returns this live list. Changes made through it show in the menu but are not
		 * saved until the next addToList.
		 */
		final List<T> files = new ArrayList<T>();

		public List<T> getFiles() {
			return files;
		}
	}
}
