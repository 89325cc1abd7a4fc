/*
 * Creates one ReportRecorder when this holder class is first initialized.
 */
package com.torlelin.image.report;

class SharedInstanceHolder {
	final static ReportRecorder instance = new ReportRecorder();
}
