package com.torlelin.image;

import java.io.File;

/**
 * The directory of the project the agent works in, set when a project is loaded.
 */
public class ProjectContext {
	private static final ProjectContext instance = new ProjectContext();
	/**
	 * Volatile so that a directory set on one thread is seen by the others; null until a project
	 * is loaded.
	 */
	private volatile File projectDirectory;

	public static ProjectContext getInstance() {
		return instance;
	}

	public File getProjectDirectory() {
		return projectDirectory;
	}

	public void setProjectDirectory(File projectDirectory) {
		this.projectDirectory = projectDirectory;
	}
}
