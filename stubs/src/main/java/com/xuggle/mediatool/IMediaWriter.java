// Stand-in for the Xuggler video library (not served by any registry): writes video frames to a file.
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public interface IMediaWriter {

	int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height);

	void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

	void close();
}
