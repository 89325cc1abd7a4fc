package com.torlelin.report.model;

/**
 * One device's outcome within a MultiDeviceReportResult row.
 */
public class DeviceResult extends ReportResult {
}
