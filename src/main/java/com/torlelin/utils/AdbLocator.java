/*
 * Keeps a slot for a single instance, a logger helper, and the adb file path at <working
 * dir>/bin/adb.
 */
package com.torlelin.utils;

import com.torlelin.logging.LambdaLogger;

import java.io.File;

public abstract class AdbLocator {
    private static AdbLocator instance = null;
    private final File adbFile = new File(new File(System.getProperty("user.dir"), "bin"), "adb");
    private LambdaLogger helper = null;
}
