/*
 * Keeps project statistics as a Properties map persisted in a statistics.data file in the current
 * project's directory, shared through one eagerly created instance that listens for project
 * events. A project change discards the old map and reloads it from that project's file when the
 * file exists; closing writes the map back to the same file, creating it if needed. The other
 * project callbacks do nothing. IOExceptions on reading or writing are printed and ignored, so
 * closing is never blocked.
 */
package com.torlelin.image.statistics;

import com.torlelin.image.ComplexObject;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.ProjectListener;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.utils.ProgressMonitor2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class StatisticsManager implements ProjectListener {
	private static StatisticsManager instance = new StatisticsManager();

	public static StatisticsManager getInstance() {
		return instance;
	}

	private Properties properties = new Properties();
	private File file = null;

	private StatisticsManager() {
	}

	private void loadStatistics(Project newProject) {
		properties = new Properties();
		file = new File(newProject.getDirectory(), "statistics.data");
		if (file.exists()) {
			try {
				FileReader reader = new FileReader(file);
				properties.load(reader);
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessage(String iwMessage) {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onProjectChanged(Project newProject, ProgressMonitor2 monitor) {
		loadStatistics(newProject);
	}

	@Override
	public void onSceneChanged(SceneInfo currentSceneInfo) {
	}

	@Override
	public void onSelectionChanged(ImageProject model) {
	}

	@Override
	public void onSelectionUpdated(ImageProject model) {
	}

	@Override
	public void onSelectedObjects(ComplexObject[] selectedItems) {
	}

	@Override
	public boolean confirmClose(boolean upgrade) {
		// The file stays null until the first project change, so closing before any project is
		// loaded writes nothing.
		if (properties != null && file != null) {
			try {
				FileWriter writer = new FileWriter(file);
				properties.store(writer, null);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
