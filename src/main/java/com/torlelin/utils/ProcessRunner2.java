/*
 * Runs a command in the given working directory and returns its merged stdout and stderr once that
 * stream ends, or logs and returns null when anything fails.
 */
package com.torlelin.utils;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ProcessRunner2 {
    private static Logger log = Logger.getLogger(ProcessRunner2.class);

    public static String runCommandInDirectory(File runDir, String... command) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.directory(runDir);

            InputStream is = pb.start().getInputStream();
            int i;
            StringBuffer sb = new StringBuffer();
            // Each byte becomes one char, so only single-byte text such as ASCII comes through
            // unchanged.
            while ((i = is.read()) != -1) {
                sb.append((char) i);
            }
            is.close();

            return sb.toString();
        } catch (Exception e) {
            log.error("Cannot execute", e);
        }
        return null;
    }

}
