package com.torlelin.utils;

import java.io.File;

/**
 * Process runner for Windows and Linux.
 */
class DefaultProcessRunner extends ProcessRunner {
    @Override
    protected String getAdbFileName() {
        // A backslash separator means Windows, where the executable carries ".exe".
        return File.separatorChar == '\\' ? "adb.exe" : "adb";
    }
}
