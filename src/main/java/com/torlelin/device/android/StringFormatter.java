package com.torlelin.device.android;

import com.torlelin.utils.ProgressMonitor2;

/**
 * Formats parameters, optionally with a timestamp and a progress monitor.
 */
public interface StringFormatter {
    String format(String... params);

    String format(long timestamp, String... params);

    String format(long timestamp, ProgressMonitor2 monitor, String... params);
}
