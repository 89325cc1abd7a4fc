// Stand-in for the Xuggler video library (not served by any registry). It hands the work to the served
// JCodec library, which writes and reads H.264 in an MP4 container only; other containers (such as ogg)
// are refused with an IllegalArgumentException.
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IError;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

public class ToolFactory {

	/** Frames a second of the written video; frames are repeated or dropped to keep the time stamps. */
	static final int FPS = 4;

	public static IMediaWriter makeWriter(String url) {
		if (!url.toLowerCase().endsWith(".mp4")) {
			throw new IllegalArgumentException("Only mp4 files can be written: " + url);
		}
		return new Mp4Writer(new File(url));
	}

	/**
	 * The reader is ignored here, unlike Xuggler, whose writer takes its streams' settings from
	 * it.
	 */
	public static IMediaWriter makeWriter(String url, IMediaReader reader) {
		return makeWriter(url);
	}

	public static IMediaReader makeReader(String url) {
		return new Mp4Reader(new File(url));
	}

	static class Mp4Writer implements IMediaWriter {
		private final File file;
		private AWTSequenceEncoder encoder;
		private int width, height;
		private long framesWritten;

		Mp4Writer(File file) {
			this.file = file;
		}

		/**
		 * The codec id and stream id are ignored: the stream is always H.264 and its index is
		 * always 0.
		 */
		@Override
		public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
			// H.264 needs even sizes
			this.width = width & ~1;
			this.height = height & ~1;
			try {
				encoder = AWTSequenceEncoder.createSequenceEncoder(file, FPS);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return 0;
		}

		@Override
		public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
			if (encoder == null) {
				addVideoStream(0, streamIndex, ICodec.ID.CODEC_ID_H264, image.getWidth(), image.getHeight());
			}
			BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			long index = timeUnit.toMillis(timeStamp) * FPS / 1000;
			try {
				while (framesWritten <= index) {
					encoder.encodeImage(frame);
					framesWritten++;
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void close() {
			if (encoder != null) {
				try {
					encoder.finish();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				encoder = null;
			}
		}
	}

	static class Mp4Reader implements IMediaReader {
		private final File file;
		private final List<IMediaWriter> writers = new ArrayList<>();
		private SeekableByteChannel channel;
		private FrameGrab grab;
		private long frame;

		Mp4Reader(File file) {
			this.file = file;
		}

		@Override
		public void addListener(IMediaWriter writer) {
			writers.add(writer);
		}

		@Override
		public IError readPacket() {
			try {
				if (grab == null) {
					channel = NIOUtils.readableChannel(file);
					grab = FrameGrab.createFrameGrab(channel);
				}
				Picture picture = grab.getNativeFrame();
				if (picture == null) {
					return end("end of file");
				}
				BufferedImage image = AWTUtil.toBufferedImage(picture);
				long ms = frame++ * 1000 / FPS;
				for (IMediaWriter writer : writers) {
					writer.encodeVideo(0, image, ms, TimeUnit.MILLISECONDS);
				}
				return null;
			} catch (Exception e) {
				return end(String.valueOf(e.getMessage()));
			}
		}

		private IError end(String description) {
			for (IMediaWriter writer : writers) {
				writer.close();
			}
			writers.clear();
			NIOUtils.closeQuietly(channel);
			return new IError(description);
		}
	}
}
