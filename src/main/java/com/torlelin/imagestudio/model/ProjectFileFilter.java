/*
 * Accepts file names ending in ".xml" in any letter case, but nothing inside a directory named
 * ".metadata". The stored ZoneManager is never consulted.
 */
package com.torlelin.imagestudio.model;

import java.io.File;
import java.io.FilenameFilter;

class ProjectFileFilter implements FilenameFilter {
    final ZoneManager zoneManager;

    ProjectFileFilter(ZoneManager zoneManager) {
        this.zoneManager = zoneManager;
    }

    @Override
    public boolean accept(File dir, String fileName) {
        if (dir.getName().equals(".metadata"))
            return false;
        return fileName.toLowerCase().endsWith(".xml");
    }
}
