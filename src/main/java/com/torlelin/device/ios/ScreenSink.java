package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

/**
 * An instance of ScreenSink will receive images (or byte-arrays) belonging to the stream.
 */
public interface ScreenSink {
    /**
     * Called with a decompressed image that has been decoded from what has been received.
     *
     * @param image is a fully decompressed image.
     */
    void pushImage(BufferedImage image);

    /**
     * Called with the byte-array that has been received.
     *
     * @param compressed is the byte array of the received frame.
     */
    void pushBytes(byte[] compressed);

    void flush();
}
