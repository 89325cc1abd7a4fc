/*
 * Background thread that asks ReportRecorder to generate a report, passing true and whether the
 * configured default.reporter.type is pdf.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.model.AppConfiguration;

class GenerateReportThread extends Thread {
    final GenerateReportListener owner;

    GenerateReportThread(GenerateReportListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The comparison ignores case and gives false for an absent property, so any value other
        // than pdf passes false.
        ReportRecorder.getInstance().generateReport(true, "pdf".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("default.reporter.type")));
    }
}
