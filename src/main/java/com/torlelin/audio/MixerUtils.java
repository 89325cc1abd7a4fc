/*
 * Java Sound helpers shared by the player and recorder. `getMixers` scans every installed mixer
 * and keeps those supporting the given line info; `getMixerNames` does this for capture or
 * playback lines using the default format as the probe. `getDefaultFormat` is 44.1 kHz, 8-bit,
 * mono, signed, little-endian PCM, and `getSupportedFormat` uses it as the starting point when
 * searching a mixer's capture formats. A filename test and a filter label for WAV files complete
 * the class.
 */
package com.torlelin.audio;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

public class MixerUtils {

	private static Logger log = Logger.getLogger(MixerUtils.class);
	public static Mixer[] getMixers(DataLine.Info info) {
		ArrayList<Mixer> mixers = new ArrayList<Mixer>();
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
		for (Mixer.Info mixerInfo : mixerInfos) {
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			if (mixer.isLineSupported(info)) {
				mixers.add(mixer);
			}
		}

		// Returns an empty array, not null, when no mixer matches.
		return mixers.toArray(new Mixer[0]);
	}

	public static String[] getMixerNames(boolean capture) {
		DataLine.Info info = null;

		if (capture) {
			info = new DataLine.Info(TargetDataLine.class, getDefaultFormat());
		} else {
			info = new DataLine.Info(SourceDataLine.class, getDefaultFormat());
		}

		Mixer[] mixers = getMixers(info);
		ArrayList<String> mixerNames = new ArrayList<String>();
		for (Mixer mixer : mixers) {
			mixerNames.add(mixer.getMixerInfo().getName());
		}

		return mixerNames.toArray(new String[0]);
	}

	public static AudioFormat getDefaultFormat() {
		return new AudioFormat(44100, 8, 1, true, false);
	}

	// Picks the widest little-endian capture format of the mixer, always returned at 44.1 kHz;
	// any failure falls back to the format found so far.
	public static AudioFormat getSupportedFormat(Mixer mixer) {
		// Starting from the default means a candidate needs at least one channel, 8 bits and a
		// one-byte frame; formats reporting -1 (not specified) for any of these fail the test.
		AudioFormat minF = getDefaultFormat();
		try {
			// The mixer is opened only to query its target line formats and is closed again on
			// success.
			mixer.open();
			
			for (Line.Info si : mixer.getTargetLineInfo()) {
				if (TargetDataLine.class.isAssignableFrom(si.getLineClass())) {
					DataLine.Info info = (DataLine.Info)si;
					for (AudioFormat f : info.getFormats()) {
						// Big-endian formats are skipped because the returned format is always
						// built little-endian.
						if (f.isBigEndian()) {
							continue;
						}
						
						// Each accepted format becomes the new bar, so later ones must match or
						// exceed it in all three fields; for example, after 16-bit stereo (frame
						// 4), a 16-bit mono format is rejected because 1 < 2 channels, while equal
						// formats are accepted and the last one wins.
						if (
							(minF.getChannels() <= f.getChannels())
							&& (minF.getSampleSizeInBits() <= f.getSampleSizeInBits())
							&& (minF.getFrameSize() <= f.getFrameSize())
							)
						{
							minF = f;
						}						
					}
				}
			}
			
			mixer.close();
		} 
		catch (LineUnavailableException ex) {
			log.warn("Line Unavailable", ex);
		}
		finally 
		{
			// Keeps encoding, sample size, channels and frame size of the chosen format, and sets
			// the frame rate equal to the sample rate, little-endian.
			AudioFormat format = new AudioFormat(minF.getEncoding(), 44100, minF.getSampleSizeInBits(),  minF.getChannels(), minF.getFrameSize(), 44100,false);
			log.info(format.toString());
			return format;
		}
	}

	public static boolean isWav(String filename) {
		// Case-insensitive suffix check, so both "a.WAV" and "a.wav" pass.
		return filename.toLowerCase().endsWith("wav");
	}

	public static String getWavFilterDescription() {
		return "Audio Files (*.wav)";
	}
}
