package com.torlelin.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Recording as the studio's recording worker starts and stops it, on the desktop route. */
class RecordingManagerTest {

	@Test
	@Timeout(30)
	void desktopRecordingWithoutTheEventRecorderStopsAndCollectsNothing(@TempDir File settings) {
		// Must come before AppConfiguration.init, so that the settings folder is made inside this
		// test's temporary folder.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("recordingmanagertest");
		RecordingManager manager = RecordingManager.getInstance();
		RecordingSettings params = new RecordingSettings();
		params.setDevice("desktop");

		// the desktop event recorder is a Windows program (bin\UIEventRecorder.exe): here it can't be run
		IOException failed = assertThrows(IOException.class, () -> manager.startRecording(params));
		assertTrue(failed.getMessage().contains("UIEventRecorder.exe"), failed.getMessage());
		// The failed start still leaves the manager in the recording state, so stopAndCollect has
		// a capture to end.
		assertTrue(manager.isRecording());

		assertEquals(0, manager.stopAndCollect().length); // also ends the screen capture thread
		// After stopAndCollect the manager is idle again.
		assertFalse(manager.isRecording());
	}
}
