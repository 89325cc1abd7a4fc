package com.torlelin.image.report;

import java.io.File;

/**
 * What a manual report save writes: the recorder's current steps, under a test name and
 * application title, into a zip file.
 */
class ReportSaveRequest {
	final ReportRecorder recorder;
	final String testName;
	final String appTitle;
	/**
	 * ReportSaveWorker opens this with FileOutputStream, so an existing file is replaced.
	 */
	final File file;

	/**
	 * A null test name or title is saved as an empty attribute.
	 */
	ReportSaveRequest(ReportRecorder recorder, String testName, String appTitle, File file) {
		this.recorder = recorder;
		this.testName = testName;
		this.appTitle = appTitle;
		this.file = file;
	}
}
