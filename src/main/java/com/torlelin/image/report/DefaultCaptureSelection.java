/*
 * Adds nothing to CaptureSelection and has only the implicit no-argument constructor.
 */
package com.torlelin.image.report;

public class DefaultCaptureSelection extends CaptureSelection {
}
