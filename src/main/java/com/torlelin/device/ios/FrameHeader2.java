/*
 * Per-frame width, height and flags filled in by FrameReceiverStage.
 */
package com.torlelin.device.ios;

class FrameHeader2 {
    int width;
    int height;
    int flags;
    final ImageReader reader;

    FrameHeader2(ImageReader imageReader) {
        reader = imageReader;
    }
}
