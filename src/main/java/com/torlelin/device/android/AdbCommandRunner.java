/*
 * Runs adb commands for one device serial with a fixed adb executable path, handing serial, path,
 * timeout and arguments to AndroidDeviceUtils.execute. executeDefault calls executeWithTimeout
 * with 60000 ms, and that calls execute with the shared no-op progress handler. Every entry point
 * therefore ends in execute, which logs the space-joined arguments first.
 */
package com.torlelin.device.android;

import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressMonitor2;

import org.apache.log4j.Logger;

public class AdbCommandRunner implements StringFormatter {
    private static Logger _log = Logger.getLogger(AdbCommandRunner.class);
    private String serial;
    private String adbPath;

    public AdbCommandRunner(String serial, String adbPath) {
        this.serial = serial;
        this.adbPath = adbPath;
    }

    /**
     * Executes an ADB command.
     * 
     * @param commandArgs
     *            The command and arguments with which to execute ADB.
     * @return The command output.
     */
    @Override
    public String execute(long timeout, ProgressMonitor2 pm, String... commandArgs) {
        // A null argument array skips the log line but is still passed to the utility call; for
        // ("shell", "ps") the log reads "execute: shell ps " with a trailing space.
        if (commandArgs != null) {
            final StringBuffer sb = new StringBuffer();
            for (final String arg : commandArgs) {
                sb.append(arg);
                sb.append(" ");
            }
            _log.info((Object) ("execute: " + sb.toString()));
        }
        return AndroidDeviceUtils.execute(adbPath, serial, timeout, commandArgs);
    }

    @Override
    public String executeDefault(String... command) {
        return this.executeWithTimeout(60000L, command);
    }

    /**
     * @see StringFormatter#executeWithTimeout(long, String...)
     */
    @Override
    public String executeWithTimeout(long timeout, String... command) {
        return this.execute(timeout, NoOpHandler.getInstance(), command);
    }

}
