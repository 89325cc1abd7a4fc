/*
 * Callback contract through which ProjectManager tells each registered observer about project,
 * scene, selection, message and refresh events, and asks whether the open project may close.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ComplexObject;
import com.torlelin.utils.ProgressMonitor2;

public interface ProjectListener {
	void onProjectChanged(Project newProject, ProgressMonitor2 monitor);
	void onSceneChanged(SceneInfo scene);
	boolean confirmClose(boolean canSave);
	void onSelectionChanged(ImageProject imageProject);
	void onMessage(String message);
	void onSelectionUpdated(ImageProject selection);
	void onRefresh();
    void onSelectedObjects(ComplexObject[] selectedObjects);
}
