package com.torlelin.utils;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Utilities related to MAC (OS X)
 *
 */
public class MacUtils {

    private static Logger log = Logger.getLogger(MacUtils.class);

    /**
     * Returns the most front app bundle name. Uses lsappinfo.
     * The command prints "CFBundleName"="QuickTime Player"; the part after '=' is returned (with quotes as is)
     *
     * @return String representing App bundle name (maybe empty, should never be null)
     */
    public static String getFrontAppName() {
        String name = "";
        // Runs through sh so the backticks pass the front app's id to lsappinfo. The output is
        // split on every '='. With no '=', the whole output is returned.
        String[] nameAarr = ProcessRunner2.runCommandInDirectory(new File(System.getProperty("user.dir")), "/bin/sh", "-c", "lsappinfo info -only name `lsappinfo front`").split("=");
        name = nameAarr[0];
        if (nameAarr.length>1) {name = nameAarr[1];} // keep the quoted value after '='
        log.info("MAC front most app: "+name);
        return name;
    }

    /**
     * Case-insensitive substring match, e.g. "quicktime" matches "\"QuickTime Player\"".
     */
    public static boolean isFrontAppAnyOf(String... aNames) {
        String front = getFrontAppName().toLowerCase();
        for (String name : aNames) {
            if (front.contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null url becomes the text null through String.valueOf. Each embedded quote becomes '\'',
     * e.g. it's -> 'it'\''s'.
     */
    public static void openUrl(String url) {
        // single-quote the argument so the shell passes it to open as is
        String quoted = "'" + String.valueOf(url).replace("'", "'\\''") + "'";
        ProcessRunner2.runCommandInDirectory(new File(System.getProperty("user.dir")), "/bin/sh", "-c", "open " + quoted);
    }

}
