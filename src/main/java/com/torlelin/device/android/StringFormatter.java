/*
 * Declares three ways to produce a string from variable string parameters, optionally given a
 * timestamp value and a ProgressMonitor2.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ProgressMonitor2;

public interface StringFormatter {
    String executeDefault(String... params);

    String executeWithTimeout(long timestamp, String... params);

    String execute(long timestamp, ProgressMonitor2 monitor, String... params);
}
