/*
 * Holds process-wide maps from mixer name to at most one player and one recorder. The status
 * queries remove entries whose player or recorder has finished, so stale entries disappear on the
 * next check. `createPlayer` stops and replaces any existing player for that mixer. `getRecorder`
 * reuses an existing recorder. `stopRecorder` stops the recorder and waits briefly before dropping
 * it.
 */
package com.torlelin.audio;

import java.util.HashMap;

public class AudioRegistry {
	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static AudioRegistry instance = new AudioRegistry();
	private HashMap<String, AudioPlayer> players =  new HashMap<String, AudioPlayer>();
	private HashMap<String, AudioRecorder> recorders = new HashMap<String, AudioRecorder>();

	private AudioRegistry() {

	}

	public static AudioRegistry getInstance() {
		return instance;
	}

	public boolean isPlaying(String mixerName) {
		if (!players.containsKey(mixerName)) {
			return false;
		}

		if (!players.get(mixerName).isPlaying()) {
			// Finished players are pruned lazily here rather than when their thread ends.
			players.remove(mixerName);
			return false;
		}

		return true;
	}

	public boolean isRecordingActive(String mixerName) {
		if (!recorders.containsKey(mixerName)) {
			return false;
		}

		if (!recorders.get(mixerName).isRecording()) {
			recorders.remove(mixerName);
			return false;
		}

		return true;
	}

	public AudioPlayer createPlayer(String mixerName) {
		if (players.containsKey(mixerName)) {
			// Setting the old player's stop flag makes its thread exit before its next read, so
			// two players never feed the same mixer through the registry.
			players.remove(mixerName).setStop();
		}

		AudioPlayer player = new AudioPlayer(mixerName);
		players.put(mixerName, player);
		return player;
	}

	public AudioRecorder getRecorder(String mixerName) {
		if (!recorders.containsKey(mixerName)) {
			recorders.put(mixerName, new AudioRecorder(mixerName));
		}

		return recorders.get(mixerName);
	}

	public AudioRecorder stopRecorder(String mixerName) {
		AudioRecorder recorder = recorders.get(mixerName);
		if (recorder != null) {
			recorder.setStop();
			try {
				// The 500 ms pause gives the recording thread time to finish writing after the
				// line closes, before the caller uses the file; an interrupt just shortens the
				// wait.
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		// Removal happens whether or not a recorder existed; the result is null when none was
		// registered.
		recorders.remove(mixerName);
		return recorder;
	}

	public void stopPlayer(String mixerName) {
		if (players.containsKey(mixerName)) {
			players.remove(mixerName).setStop();
		}
	}
}
