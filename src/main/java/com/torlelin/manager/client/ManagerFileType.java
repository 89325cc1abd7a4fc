package com.torlelin.manager.client;

/**
 * Kinds of files a test uploads to the reporting (manager) server.
 */
public enum ManagerFileType {
    /**
     * name() goes into the "type" query parameter as is, so renaming a constant changes the
     * request.
     */
    zip
}
