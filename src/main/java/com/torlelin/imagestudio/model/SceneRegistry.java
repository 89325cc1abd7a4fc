package com.torlelin.imagestudio.model;

import java.io.File;

/**
 * Files a captured scene that has no file yet into the current project's scenes folder (where
 * SceneManager loads scenes from) and writes it there.
 */
public class SceneRegistry {

	public static void register(Scene scene) {
		Project project = ProjectManager.getInstance().getCurrentProject();
		// Does nothing for a null scene, a scene that already has a file, or when no project is
		// open. A second call therefore writes nothing.
		if (scene == null || scene.getFile() != null || project == null) {
			return;
		}
		scene.setFile(new File(new File(project.getDirectory(), "scenes"), "scene_" + System.currentTimeMillis() + ".png"));
		scene.write();
	}
}
