/*
 * File subtype used as the item type of the report history buttons and their selection listeners.
 */
package com.torlelin.image.report;

import java.io.File;

@SuppressWarnings("serial")
public class ReportFile extends File {
    public ReportFile(String path) {
        super(path);
    }
}
