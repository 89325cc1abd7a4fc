/*
 * Outcomes of JpegScreenshot.prepare, plus NOT_STARTED_YET for when prepare has not run.
 */
package com.torlelin.device.android.minicap;

enum ApplyResult {
    ERROR, NO_NEED_TO_APPLY, APPLY, NOT_STARTED_YET;
}
