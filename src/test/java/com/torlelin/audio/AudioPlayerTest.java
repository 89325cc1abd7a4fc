package com.torlelin.audio;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A device's audio file is played on the device's own line only, found by its mixer's name. */
class AudioPlayerTest {

	@Test
	void aFileIsPlayedOnlyOnTheNamedLine(@TempDir Path tmp) throws Exception {
		File wav = tmp.resolve("beep.wav").toFile();
		// The bytes are silence; the test needs only a valid WAVE file.
		byte[] samples = new byte[4410];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), MixerUtils.getDefaultFormat(), samples.length),
				AudioFileFormat.Type.WAVE, wav);

		// No mixer has this name, so playing must fail with a message naming the missing mixer and
		// listing the available ones.
		AudioPlayer player = AudioRegistry.getInstance().createPlayer("no such line");
		Exception e = assertThrows(Exception.class, () -> player.play(wav));
		assertTrue(e.getMessage().startsWith("Mixer no such line was not found. Available: "), e.getMessage());
		// A missing file fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> player.play(tmp.resolve("missing.wav").toFile()));
	}
}
