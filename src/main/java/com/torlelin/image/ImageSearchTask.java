/*
 * Runnable that tries each template at one position of a shared search area and collects the
 * DetectionResults. When done, it marks itself, decrements the TaskCounter, which must be assigned
 * first, and wakes threads waiting on the search area.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.ArrayList;

class ImageSearchTask implements Runnable {
	ArrayList<ImageItem> templates;
	public Point position;
	ImageItem failedTemplate = null;
	RuntimeException error;
	boolean needsFullScan = false;
	ImageSearchArea searchArea;
	public ArrayList<DetectionResult> results = new ArrayList<DetectionResult>();
	public boolean done = false;
	public TaskCounter counter = null;
	int id;

	public ImageSearchTask(ArrayList<ImageItem> templates, Point position,
			boolean needFullScan, ImageSearchArea searchArea, int id) {
		this.templates = templates;
		this.position = position;
		this.needsFullScan = needFullScan;
		this.searchArea = searchArea;
		this.id = id;
	}

	public void run() {

		// Skips a template when its box leaves the area or the center of its box is reserved.
		for (ImageItem t : templates) {
			ImageMatcher matcher = t.getScanner();
			if (searchArea.contains(position, t.getWidth(), t.getHeight())
					&& !searchArea.isOccupied(new Point(position.x + t.getWidth() / 2, position.y + t.getHeight()
							/ 2))) {
				try {
					DetectionResult result = matcher.match(searchArea.getImage(), t, position);
					results.add(result);
				} catch (RuntimeException e) {
					failedTemplate = t;
					error = e;
				}
			}
		}
		synchronized (searchArea) {
			done = true;
			counter.count--;
			searchArea.notifyAll();
		}
	}

	/**
	 * Resets the task for reuse but keeps searchArea, counter, id and failedTemplate.
	 */
	public void init() {
		results.clear();
		templates = null;
		position = null;
		error = null;
		needsFullScan = false;
		done = false;
	}

}
