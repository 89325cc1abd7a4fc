package com.torlelin.image.report;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser for saved manual reports: folders and zip files.
 */
@SuppressWarnings("serial")
class ReportFileChooser extends JFileChooser {

	ReportFileChooser() {
		setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Folders are always accepted so the user can move between them. The extension
				// test ignores case, so ".ZIP" is accepted too.
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip");
			}

			@Override
			public String getDescription() {
				return "Report files (*.zip)";
			}
		});
	}
}
