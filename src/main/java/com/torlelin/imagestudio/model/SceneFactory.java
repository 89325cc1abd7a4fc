package com.torlelin.imagestudio.model;

import com.torlelin.recorder.ImageHolder;

import java.io.File;

/**
 * Makes a scene of a captured screen and writes it (image, properties, dump) to its file.
 */
public class SceneFactory {
	private static final SceneFactory instance = new SceneFactory();

	public static SceneFactory getInstance() {
		return instance;
	}

	public Scene createScene(ImageHolder holder, File file) {
		Scene scene = new Scene(holder.image, file, holder.deviceType, holder.width, holder.height);
		// The holder's image format is set before writing, so it is part of what write stores.
		scene.setDump(holder.imageFormat);
		// The scene is written before it is returned.
		scene.write();
		return scene;
	}
}
