/*
 * Accepts only directories named v, digits, a dot and digits, with anything after, such as
 * v4.0.30319; plain files are rejected.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.io.FileFilter;

final class DotNetVersionDirFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            return pathname.getName().matches("v\\d+\\.\\d+.*");
        } else {
            return false;
        }
    }
}
