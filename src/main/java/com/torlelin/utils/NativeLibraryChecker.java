/*
 * Sets jna.library.path to the bundled native and OCR library folders under the working directory
 * when it is unset or empty. It then logs that path with the class path, java.library.path,
 * java.home and the OS library search variable.
 */
package com.torlelin.utils;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class NativeLibraryChecker {
    private static Logger _log = Logger.getLogger(NativeLibraryChecker.class);

    public static void check() {
        String libPathStr = System.getProperty("jna.library.path");
        if (libPathStr == null || libPathStr.isEmpty()) {
            String projectModelsPath = System.getProperty("user.dir");
            File projectModels = new File(projectModelsPath);
            // With working dir C:\app on Windows the value becomes
            // C:\app\bin\native\win32-x86\;C:\app/bin/ocr/lib/, and every system other than macOS
            // gets the win32-x86 folder.
            String libFolderPath = SystemUtils.IS_OS_MAC_OSX ? "/bin/native/darwin/" : "\\bin\\native\\win32-x86\\";
            libPathStr = projectModels.getAbsolutePath() + libFolderPath;
            libPathStr = libPathStr + File.pathSeparator + projectModels.getAbsolutePath() + "/bin/ocr/lib/";

            System.setProperty("jna.library.path", libPathStr);

            libPathStr = System.getProperty("jna.library.path");
        }
        // Only ';' separators are split onto new lines, so a macOS value joined with ':' is logged
        // on one line.
        _log.info("jna.library.path is set to " + libPathStr.replaceAll(";", "\n\t"));
        _log.info("classpath is  " + System.getProperty("java.class.path"));
        _log.info("java.library.path is  " + System.getProperty("java.library.path"));
        _log.info("java.home is  " + System.getProperty("java.home"));
        if (SystemUtils.IS_OS_MAC_OSX) {
            _log.info("DYLD_LIBRARY_PATH is  " + System.getenv("DYLD_LIBRARY_PATH"));
        } else {
            _log.info("PATH is  " + System.getenv("PATH"));
        }
    }
}
