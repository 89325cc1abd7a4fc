/*
 * Formats the current local time as HH:mm:ss.SSS, such as 14:05:09.042, with one shared formatter.
 */
package com.torlelin.device.android.minicap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    static public String now() {
        return dateFormat.format(new Date());
    }
}
