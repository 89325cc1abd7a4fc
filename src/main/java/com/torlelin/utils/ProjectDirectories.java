/*
 * Maps a project id to its folder under the projects folder or the base folder, and creates that
 * folder on demand.
 */
package com.torlelin.utils;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.settings.ProductSettings;

import java.io.File;

import org.apache.log4j.Logger;

public class ProjectDirectories {
    private static Logger _log = Logger.getLogger(ProjectDirectories.class);

    public static File getProjectDir(Long projectId) {
        return resolveProjectDir(InstrumentationUtils.getProjectsDir(), projectId);
    }

    public static File getBaseProjectDir(Long projectId) {
        return resolveProjectDir(InstrumentationUtils.getBaseDir(), projectId);
    }

    public static File resolveProjectDir(File baseDir, Long projectId) {

        // A null id returns the base folder itself, except in the cloud product, where it throws
        // instead.
        if (projectId == null) {
            if (ProductSettings.isCloud())
                throw new RuntimeException("Project id must not be null in cloud environment!");
            else {
                return baseDir;
            }
        }

        // Base /data and id 42 give /data/42, created together with any missing parents.
        final File projectDir = new File(baseDir, String.valueOf(projectId));
        if (!projectDir.exists())
            projectDir.mkdirs();

        return projectDir;
    }
}
