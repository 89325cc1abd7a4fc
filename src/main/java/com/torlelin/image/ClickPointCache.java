/*
 * Keeps a process-wide table from an image item's file name to the click points recorded for it,
 * sorted top to bottom and then left to right. The table is written as a properties file named
 * cache.tmp inside cacheDir and read back from there. A project change moves cacheDir to the
 * project directory and reloads, and confirmClose saves before closing, so loading and saving
 * follow the project lifecycle events.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectListener;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ClickPointCache implements ProjectListener {

	private static ClickPointCache instance = null;
	/**
	 * Starts at the product config location; onProjectChanged replaces it with the project
	 * directory.
	 */
	private File cacheDir = ProductSettings.getConfigFile();
	/**
	 * Keyed by the file's name alone, so items whose files share a name share one list.
	 */
	private HashMap<String, List<Point>> cache = new HashMap<String, List<Point>>();

	private ClickPointCache() {
	}

	public static ClickPointCache getInstance() {
		if (instance == null) {
			instance = new ClickPointCache();
		}
		return instance;
	}

	/**
	 * Items without a file are ignored; a point equal to one already stored (same x and y) is not
	 * added twice. Each insertion re-sorts the list, so (5,7) added to [(10,20)] gives
	 * [(5,7),(10,20)].
	 */
	public void addClickPoint(ImageItem imageItem, Point point) {
		if (imageItem != null && imageItem.hasFile()) {
			List<Point> list;
			if (cache.containsKey(imageItem.getFile().getName())) {
				list = cache.get(imageItem.getFile().getName());
			} else {
				list = new ArrayList<Point>();
				cache.put(imageItem.getFile().getName(), list);
			}
			if (!list.contains(point)) {
				list.add(point);
				Collections.sort(list, new PointComparator(this));
			}
		}
	}

	public void loadCache() {
		// The old table is dropped first, so a missing file leaves the cache empty and an
		// exception part way leaves only the keys read so far.
		cache = new HashMap<String, List<Point>>();
		try {
			File cacheFile = new File(cacheDir, "cache.tmp");
			if (cacheFile.exists()) {
				FileReader reader = new FileReader(cacheFile);
				Properties props = new Properties();
				props.load(reader);
				reader.close();
				Iterator<Object> itr = props.keySet().iterator();
				while (itr.hasNext()) {
					Object key = itr.next();
					String value = props.getProperty(key.toString());
					if (value != null) {
						// Split drops trailing empty strings, so "5,7;10,20;" gives two tokens; a
						// token without exactly two comma parts is skipped.
						String[] tokens = value.split(";");
						List<Point> list = new ArrayList<Point>();
						for (String token : tokens) {
							String[] pointVal = token.split(",");
							if (pointVal.length == 2) {
								Point point = new Point(Integer.parseInt(pointVal[0]), Integer.parseInt(pointVal[1]));
								list.add(point);
							}
						}
						cache.put(key.toString(), list);
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	public void saveCache() {
		Properties props = new Properties();
		Iterator<String> iter = cache.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			List<Point> list = cache.get(key);
			// Keys with empty lists are left out of the file.
			if (list != null && !list.isEmpty()) {
				// points are stored as "x,y;x,y;..."
				StringBuffer buf = new StringBuffer();
				for (Point p : list) {
					buf.append(p.x);
					buf.append(",");
					buf.append(p.y);
					buf.append(";");
				}
				props.setProperty(key, buf.toString());
			}
		}
		try {
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// Overwrites the file rather than appending, so the file holds exactly the current
			// table.
			FileWriter writer = new FileWriter(new File(cacheDir, "cache.tmp"), false);
			props.store(writer, null);
			writer.close();
		} catch (IOException e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	/**
	 * Gives null for a null item, an item without a file, or a name with no entry; otherwise an
	 * array in sorted order.
	 */
	public Point[] getClickPoints(ImageItem imageItem) {
		Point[] retPoints = null;
		if (imageItem != null) {
			if (imageItem.hasFile()) {
				List<Point> list = cache.get(imageItem.getFile().getName());
				if (list == null) {
					return null;
				}
				retPoints = new Point[list.size()];
				retPoints = list.toArray(retPoints);
			}
		}
		return retPoints;
	}

	@Override
	public boolean confirmClose(boolean force) {
		saveCache();
		// Always lets the close go ahead, even if saving failed and was only logged.
		return true;
	}

	@Override
	public void onSelectionChanged(ImageProject IP) {
	}

	@Override
	public void onSelectedObjects(ComplexObject[] objs) {
	}

	@Override
	public void onProjectChanged(Project project, ProgressMonitor2 mon) {
		if (project != null) {
			setCacheDir(project.getDirectory());
		}
	}

	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
		loadCache();
	}

	@Override
	public void onSceneChanged(SceneInfo info) {
	}

	@Override
	public void onSelectionUpdated(ImageProject ip) {

	}

	@Override
	public void onMessage(String message) {

	}

	@Override
	public void onRefresh() {

	}
}
