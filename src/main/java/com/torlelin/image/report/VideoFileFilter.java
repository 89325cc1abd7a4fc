package com.torlelin.image.report;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets the video destination chooser show folders and mp4 files (the recorder writes mp4).
 */
class VideoFileFilter extends FileFilter {
	final ReportToolBar owner;

	VideoFileFilter(ReportToolBar owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File f) {
		// Folders must pass so the chooser can open them. The extension check ignores case, so
		// "CLIP.MP4" is listed.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".mp4");
	}

	@Override
	public String getDescription() {
		return "Video files (*.mp4)";
	}
}
