package com.torlelin.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Video recording of a device: the frames its screen sends are written to an mp4. */
class RecorderTest {

	@Test
	void screenFramesAreWrittenToTheVideo(@TempDir File dir) throws Exception {
		System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
		AppConfiguration.init("recordertest");
		StubDevice device = new StubDevice("rec-1");
		Recorder recorder = new Recorder(device);
		long started = System.currentTimeMillis();
		// Returns true once started. The path is given without an extension, and the mp4 ending is
		// added.
		assertTrue(recorder.start(new File(dir, "clip")));
		// A second start while recording is refused.
		assertThrows(IllegalStateException.class, () -> recorder.start(null));
		// 20 frames a second, faster than the video's 4
		for (int i = 0; i < 20; i++) {
			BufferedImage frame = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 160, 120);
			g.dispose();
			// Frames reach the recorder through the shared listener registry, tagged with their
			// device.
			ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(frame, i, device));
			Thread.sleep(50L);
		}
		// the ogg conversion is refused by the video library's replacement, so the mp4 stays
		String path = recorder.stop();
		long recorded = System.currentTimeMillis() - started;
		assertEquals(new File(dir, "clip.mp4").getAbsolutePath(), path);

		List<BufferedImage> frames = new ArrayList<>();
		IMediaReader reader = ToolFactory.makeReader(path);
		reader.addListener(new IMediaWriter() {
			public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
				return 0;
			}

			public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
				frames.add(image);
			}

			public void close() {
			}
		});
		// readPacket returns null while packets remain and non-null at end of file or on error.
		while (reader.readPacket() == null)
			;
		// the video's time (4 frames a second) follows the frames' time stamps: as long as the recording
		assertTrue(frames.size() * 250L >= 1000 && frames.size() * 250L <= recorded + 500, frames.size() + " frames in " + recorded + " ms");
		Color c = new Color(frames.get(0).getRGB(80, 60));
		// The bounds are loose because the encoding is lossy, so pure red comes back only near
		// red.
		assertTrue(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60, c.toString());
	}
}
