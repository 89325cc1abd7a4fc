package com.torlelin.monitor.samples;

import java.util.List;

/**
 * One monitoring sample as a CSV row: its column names and its values in the same order.
 */
public interface Sample {

    List<String> getParameterNames();

    /**
     * Same length and order as getParameterNames.
     */
    List<String> getAsList();
}
