/*
 * Exposes the current scene model to callers through one getter.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.model.SceneInfo;

public interface ProjectProvider {
	SceneInfo getModel();
}
