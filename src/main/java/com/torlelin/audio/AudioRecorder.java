/*
 * Records from a named mixer's capture line into a file. `startRecording` first calls `open`,
 * which selects the first capture-capable mixer whose name starts with `mixerName`, asks
 * MixerUtils for that mixer's widest format, builds an MP3 encoder for it, and opens and starts
 * the TargetDataLine. A RecordingThread then reads from the shared `line` field and, for .mp3
 * output, calls `encodeMp3`, which uses the shared `encoder`. `setStop` stops and closes the line,
 * ending the capture the thread reads from.
 */
package com.torlelin.audio;

import java.io.File;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.apache.log4j.Logger;

public class AudioRecorder {
	private String mixerName = null;
	/**
	 * Set false by RecordingThread when it starts and true when it ends or when `setStop` runs.
	 */
	boolean stop = true;
	private Thread recordingThread = null;
	TargetDataLine line = null;
	private LameEncoder encoder = null;

	static Logger log = Logger.getLogger(AudioRecorder.class);

	public AudioRecorder(String mixerName) {
		this.mixerName = mixerName;
	}

	public void open() {
		try {
			// Mixers are filtered against the default 8-bit mono probe format, but the line is
			// later opened with the mixer's own supported format.
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, MixerUtils.getDefaultFormat());
			Mixer mixers[] = MixerUtils.getMixers(info);
			Mixer selectedMixer = null;
			StringBuffer availableMixers = new StringBuffer();
			for (Mixer mixer : mixers) {
				String mixerNameFromList = mixer.getMixerInfo().getName();
				if (mixerNameFromList.startsWith(mixerName)) {
					selectedMixer = mixer;
					break;
				}
				availableMixers.append(mixerNameFromList);
				availableMixers.append("\n");
			}
			if (selectedMixer == null) {
				throw new Exception("Mixer " + mixerName + " was not found. Available: " + availableMixers.toString());
			}

			this.line = (TargetDataLine) selectedMixer.getLine(info);

			AudioFormat newFormat = MixerUtils.getSupportedFormat(selectedMixer);
			// A fresh encoder is built on every `open`, even for WAV or FLAC output; only
			// `encodeMp3` uses it, and it closes it when done.
			this.encoder = new LameEncoder(newFormat, 256, LameEncoder.CHANNEL_MODE_STEREO, 1, false);

			this.line.open(newFormat);
			this.line.start();
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public void startRecording(File outputFile) {
		open();
		recordingThread = new RecordingThread(this, "Record " + outputFile.getName(), outputFile);
		recordingThread.start();
	}

	public void setStop() {
		stop = true;
		// Stopping and closing the line ends the stream RecordingThread is writing from, which
		// lets the file write finish.
		line.stop();
		line.close();
	}

	/**
	 * Reads PCM chunks sized to the encoder's PCM buffer, encodes each into `mp3buffer` and writes
	 * only the `bytesWritten` encoded bytes; the finally block closes both encoder and stream even
	 * on failure.
	 */
	final void encodeMp3(AudioInputStream ais, OutputStream outputStream) {
		try {

			byte[] buffer = new byte[encoder.getPCMBufferSize()];
			byte[] mp3buffer = new byte[encoder.getPCMBufferSize()];
			int bytesRead = 0;
			int bytesWritten = 0;

			try {
				// `> 0` ends the loop both at end of stream (-1) and on a zero-byte read.
				while ((bytesRead = ais.read(buffer)) > 0) {

					bytesWritten = encoder.encodeBuffer(buffer, 0, bytesRead, mp3buffer);
					outputStream.write(mp3buffer, 0, bytesWritten);

				}
			} finally {
				encoder.close();
				outputStream.close();
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	/**
	 * Still true after `stop` is set while the thread is alive, for example while it finishes
	 * writing the file.
	 */
	public boolean isRecording() {
		if (!stop) {
			return true;
		}

		return recordingThread != null && recordingThread.isAlive();
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)	throws T {
		throw (T) t;
	}
}
