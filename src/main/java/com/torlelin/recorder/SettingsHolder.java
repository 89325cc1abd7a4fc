/*
 * Settings source that returns a fixed RecordingSettings; in tmOnlyMode it takes the place of the
 * device selection dialog.
 */
package com.torlelin.recorder;

class SettingsHolder implements SettingsSource {
	final RecordingSettings settings;
	final RecordingManager outer;

	SettingsHolder(final RecordingManager outer, RecordingSettings settings) {
		this.outer = outer;
		this.settings = settings;
	}

	@Override
	public RecordingSettings getSettings() {
		return settings;
	}
}
