package com.torlelin.utils;

/**
 * Process runner for macOS.
 */
class OsxProcessRunner extends ProcessRunner {
    @Override
    protected String getAdbFileName() {
        // The macOS executable has no extension.
        return "adb";
    }
}
