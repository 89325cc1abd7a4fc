package com.torlelin.report.model;

/**
 * One report listed on the summary page.
 */
public class SummaryReportInfo extends ReportBase {
}
