/*
 * Supplies the settings that a recording starts with; the device selection dialog and
 * SettingsHolder both serve as one.
 */
package com.torlelin.recorder;

public interface SettingsSource {
	RecordingSettings getSettings();
}
