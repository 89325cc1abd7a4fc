/*
 * Plays an audio file on a named mixer. `play` opens the file as an AudioInputStream and picks the
 * first mixer that supports a source line for its format and whose name starts with `mixerName`.
 * It then opens and starts that line and hands the stream and line to a PlaybackThread. The `stop`
 * flag is shared with that thread: `play` clears it, `setStop` sets it, and the thread checks it
 * before each read and sets it again when it ends, after which listeners are notified from that
 * thread.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

public class AudioPlayer {

	private String mixerName = null;
	/**
	 * Starts true, so `isPlaying` reports false before any `play` call.
	 */
	boolean stop = true;
	private Thread playbackThread = null;
	/**
	 * Size in bytes of each chunk PlaybackThread reads from the stream and writes to the line.
	 */
	int BUFFER_SIZE = 65536;
	/**
	 * A copy-on-write list lets the playback thread iterate in `notifyListeners` while other
	 * threads change the list, without a ConcurrentModificationException.
	 */
	private final List<PlaybackListener> listeners
		= new CopyOnWriteArrayList<PlaybackListener>();
	static Logger log = Logger.getLogger(AudioPlayer.class);
	
	public AudioPlayer(String mixerName) {
		this.mixerName = mixerName;
	}

	public void play(File inputFile) {
		try {
			if(!inputFile.exists()) {
				throw new FileNotFoundException("File " + inputFile.getAbsolutePath() + " is not found");
			}

			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputFile);
			AudioFormat format = audioInputStream.getFormat();
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			Mixer mixers[] = MixerUtils.getMixers(info);
			Mixer selectedMixer = null;
			StringBuffer availableMixers = new StringBuffer();
			for (Mixer mixer : mixers) {
				String mixerNameFromList = mixer.getMixerInfo().getName();
				// Prefix match, so the first supporting mixer in enumeration order whose name
				// begins with `mixerName` wins; an empty `mixerName` matches any mixer.
				if (mixerNameFromList.startsWith(mixerName)) {
					selectedMixer = mixer;
					break;
				}
				// Only names seen before a match are collected; they are used just for the
				// not-found message.
				availableMixers.append(mixerNameFromList);
				availableMixers.append("\n");
			}

			if (selectedMixer == null) {
				throw new Exception("Mixer " + mixerName + " was not found. Available: " + availableMixers.toString());
			}

			SourceDataLine line = (SourceDataLine) selectedMixer.getLine(info);
			line.open(format);
			line.start();
			// Cleared before the thread starts, so its first stop check does not end playback at
			// once.
			stop = false;

			playbackThread = new PlaybackThread(this, "Play " + inputFile.getName(), audioInputStream, line, inputFile);
			playbackThread.start();
		} catch (Throwable throwable) {

			// Rethrows any failure unwrapped, including checked ones such as
			// FileNotFoundException, even though `play` declares none.
			throw sneakyThrow(throwable);
		}
	}

	public void setStop() {
		stop = true;
	}

	public boolean isPlaying() {
		return !stop;
	}


	
	final void notifyListeners(String fileName) {
		for (PlaybackListener listener : listeners) {
			listener.onPlaybackComplete(fileName);
		}
	}

	/**
	 * T is inferred as an unchecked type at the call site and the cast is erased, so the original
	 * throwable propagates as is; the return type lets callers write `throw sneakyThrow(...)`.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)	throws T {
		throw (T) t;
	}

}
