package com.torlelin.imagestudio.model;

import com.torlelin.recorder.ImageHolder;

import java.io.File;

/**
 * Loads the scenes (screens captured into the project) by file name from the current project's scenes folder.
 */
public class SceneManager {
	private static final SceneManager instance = new SceneManager();
	/**
	 * Set only by load, and null until the first capture.
	 */
	private Scene current;

	public static SceneManager getInstance() {
		return instance;
	}

	/** The scene of that file name, read with its properties, or null when the project has no such scene. */
	public Scene loadScene(String name) {
		Project project = ProjectManager.getInstance().getCurrentProject();
		if (name == null || project == null) {
			return null;
		}
		// Only the last path element of name is used, e.g. "a/b/x.png" becomes scenes/x.png.
		File file = new File(new File(project.getDirectory(), "scenes"), new File(name).getName());
		// An existing file is read with its properties. The device type and size are passed as
		// unknown and -1.
		return file.exists() ? new Scene(file, true, DeviceType.UNKNOWN, -1, -1) : null;
	}

	/** Saves a captured screen as a new scene of the current project; it becomes the current scene. */
	public void load(ImageHolder holder) {
		// Requires a current project.
		File dir = new File(ProjectManager.getInstance().getCurrentProject().getDirectory(), "scenes");
		// The file name uses the current time in milliseconds, as in scene_<millis>.png.
		current = SceneFactory.getInstance().createScene(holder, new File(dir, "scene_" + System.currentTimeMillis() + ".png"));
	}

	public Scene getCurrent() {
		return current;
	}
}
