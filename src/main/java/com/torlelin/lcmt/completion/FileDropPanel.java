/*
 * Lists up to ten attached files under a "Drop files here, or Browse" header. Files come from drag
 * and drop, from the browse dialog, or from the field's initial value. Every path ends in addFile,
 * which refuses directories, missing files, duplicates and an eleventh file, then adds a row with
 * the name, the size and an X button. A map from file to row panel drives both free-row lookup and
 * removal, and listeners are told of each add and remove.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldValue;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.app.ui.swing.style.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * A GUI panel for Drag/Drop of files.
 *
 */
public class FileDropPanel extends JPanel {
	static final Logger log = Logger.getLogger(FileDropPanel.class);
	
	/**
	 * The static block takes the line color from a plain text field's border and falls back to
	 * gray if that border is null or not a LineBorder. It must stay above idleBorder, which reads
	 * lineColor during static initialization.
	 */
	public static Color lineColor;
	static {
		try {
			lineColor = ((LineBorder)new JTextField().getBorder()).getLineColor();
		} catch (Exception e) {
			lineColor = Color.GRAY;
		}
	}
	
	public static final CompoundBorder dragOverBorder = BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(Color.RED),  BorderFactory.createEmptyBorder(5, 5, 5, 5));
	public static final CompoundBorder idleBorder = BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(lineColor), BorderFactory.createEmptyBorder(5, 5, 5, 5));
	/**
	 * Set only when the given start directory exists as a directory, otherwise null.
	 */
	final File startDirectory;
	/**
	 * Maps each added file to its row panel. The map's size enforces the ten-file limit, and the
	 * panels' layout rows decide which rows are free.
	 */
	private final Map<File, JComponent> fileComponents = new HashMap<>();
	private final CellConstraints layoutConstraints;
	private final Set<FileSelectionListener> listeners = new HashSet<>();
	public FileDropPanel(@Nonnull FieldValue value, @Nullable String startDir, @Nullable String startPath) {
		layoutConstraints = new CellConstraints();
		if (startDir != null && new File(startDir).isDirectory()) {
			this.startDirectory = new File(startDir);
		} else {
			this.startDirectory = null;
		}
		setBorder(idleBorder);
		setBackground(Color.WHITE);

		// Row 1 holds the header and rows 2 to 11 hold files, which matches the ten-file limit.
		// There are five columns (grow, 10px, pref, 10px, pref), and every row spans all of them.
		String layout = "pref";
		for (int i = 0; i < 10; i++) {
			layout += ", pref";
		}
		setLayout(new FormLayout("pref:grow" + ", " + 10 + "px, pref, " + 10 + "px, pref" , layout ));

		JButton btnNewButton = new JButton();
		btnNewButton.addActionListener(new BrowseFileAction(this, startPath));
		JPanel browsePanel = new JPanel();
		browsePanel.setOpaque(false);
		btnNewButton.setAlignmentX(0.5f);
		JLabel browseLabel = new JLabel();
		browseLabel.setText("Browse");
		btnNewButton.setBorder(new EmptyBorder(0,0,0,0));
		browseLabel.setBackground(Color.WHITE);
		browseLabel.setForeground(Theme.accentColor);
		browseLabel.setOpaque(true);
		btnNewButton.setFocusable(false);
		btnNewButton.add(browseLabel);
		JLabel dropLbl = new JLabel("Drop files here, or");
		dropLbl.setOpaque(false);
		dropLbl.setFont(Theme.labelFont);
		browseLabel.setFont(Theme.labelFont);
		browsePanel.add(dropLbl);
		browsePanel.add(btnNewButton);
		add(browsePanel, layoutConstraints.xyw(1,1, 5));
		addInitialFiles(value);

		FileDropListener dropListener = new FileDropListener(this);
		new java.awt.dnd.DropTarget(this, dropListener);
	}
	private void addInitialFiles(FieldValue value) {
		for (File file : value.files) {
			// Initial files are added without dialogs, so rejected ones are only logged.
			addFile(file, false);
		}
		
	}
	public void addListener(FileSelectionListener l) {
		listeners.add(l);
	}
	/**
	 * popupErrors is true for browse and drop and false for initial files. Each rejection logs a
	 * warning and returns, except the over-limit case with dialogs on, which throws.
	 */
	final synchronized void addFile(File file, boolean popupErrors) {
		if (file.isDirectory()) {
			if (popupErrors) {
				JOptionPane.showMessageDialog(FieldPanel.findWindow(FileDropPanel.this), "Error: You cannot attach a directory. Please select a file instead: " + file.getName());
			}
			log.warn("Error: You cannot attach a directory. Please select a file instead: " + file.getName());
			return;
		}
		
		if (!file.isFile()) {
			if (popupErrors) {
				JOptionPane.showMessageDialog(FieldPanel.findWindow(FileDropPanel.this), "Error: file does not exist: " + file.getName());
			}
			log.warn("Error: file does not exist: " + file.getName());
			return;
		}
		
		// File equality is by path, so the same path added twice is refused.
		if (fileComponents.containsKey(file)) {
			if (popupErrors) {
				JOptionPane.showMessageDialog(FieldPanel.findWindow(FileDropPanel.this), "Error: file already added: " + file.getName());
			}
			log.warn("Error: file already added: " + file.getName());
			return;
		}
		if (fileComponents.size() >= 10) {
			if (popupErrors) {
				JOptionPane.showMessageDialog(FieldPanel.findWindow(FileDropPanel.this), "Error: Cannot add more then 10 Files.");
				// This exception reaches the caller: FileDropListener catches and logs it, while
				// the browse action does not catch it.
				throw new RuntimeException("Error: Cannot add more then 10 Files.");
			}
			log.warn("Error: Cannot add more then 10 Files.");
			return;
		}
		JPanel panel = new JPanel(new BorderLayout(15, 15));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		JLabel nameLabel = new JLabel(file.getName());
		nameLabel.setOpaque(false);
		panel.add(nameLabel, BorderLayout.WEST);
		JButton removeButton = new JButton();
		removeButton.setAlignmentX(0.5f);
		JLabel removeLabel = new JLabel();
		removeLabel.setText("X");
		removeButton.setBorder(new EmptyBorder(0,0,0,0));
		removeLabel.setBackground(Color.WHITE);
		removeLabel.setForeground(Theme.accentColor);
		removeLabel.setOpaque(true);
		removeButton.setFocusable(false);
		removeButton.add(removeLabel);
		removeButton.addActionListener(new RemoveFileAction(this, file));
		JComponent size = new JLabel(formatSize(file.length(), false));
		size.setOpaque(false);
		panel.add(size, BorderLayout.CENTER);
		panel.add(removeButton, BorderLayout.EAST);
		// The row is found before the new panel enters the map, so only existing rows are checked.
		int row = firstFreeRow();
		fileComponents.put(file, panel);
		// The row is the first of the entry rows not held by a remaining entry.
		add(panel, layoutConstraints.xyw(1, row, 5));
		notifyFileAdded(file);
		revalidate();
	}
	/**
	 * Scans upward from row 2, below the header. Example: if files sit in rows 2, 3 and 4 and the
	 * one in row 3 is removed, the next file gets row 3.
	 */
	private int firstFreeRow() {
		FormLayout formLayout = (FormLayout) getLayout();
		for (int row = 2; ; row++) {
			boolean used = false;
			for (JComponent c : fileComponents.values()) {
				if (formLayout.getConstraints(c).gridY == row) {
					used = true;
				}
			}
			if (!used) {
				return row;
			}
		}
	}
	private void notifyFileAdded(File file) {
		// Each listener is called in its own try, so one failing listener is logged and the others
		// are still notified.
		for (FileSelectionListener l : listeners) {
			try {
				l.fileAdded(this, file);
			} catch (Exception e) {
				log.warn("FileSelectionListener thrown on file add", e);
			}
		}
		
	}
	private void notifyFileRemoved(File file) {
		for (FileSelectionListener l : listeners) {
			try {
				l.fileRemoved(this, file);
			} catch (Exception e) {
				log.warn("FileSelectionListener thrown on file remove", e);
			}
		}
		
	}
	protected synchronized void removeFile(File file) {
		// A file that is no longer in the map, for example after a second click, is ignored
		// without notifying.
		if (fileComponents.containsKey(file)) {
			remove(fileComponents.get(file));
			fileComponents.remove(file);
			notifyFileRemoved(file);
			revalidate();
		}
	}
	
	/**
	 * Format a number of bytes for display, for example: "1.0 GiB".
	 */
	public static String formatSize(long bytes,  
	                                boolean si) {
	    int unit = si ? 1000 : 1024;
	    // Counts below one unit print as plain bytes. idx is the unit power: 1536 with si false
	    // gives idx 1, prefix K and "1.5 KiB", and 1500 with si true gives "1.5 kB".
	    if (bytes < unit) return bytes + " B";
	
	    int idx = (int) (Math.log(bytes) / Math.log(unit));
	    char p = (si ? "kMGTPE" : "KMGTPE").charAt(idx-1);
	    return String.format("%.1f %sB", bytes / Math.pow(unit, idx), p + (si ? "" : "i"));
	}

}
