/*
 * First pipeline stage: each call reads one screen-data response from the socket stream and passes
 * the frame's bytes downstream with emit. A response carries a long that is skipped and a payload
 * length; when that length is at least 20, a header follows with frame number, width, height and
 * image length. After the header a FrameAckSender is queued, then either the image bytes are read
 * and emitted or, for an empty image, the reader republishes its last output. Any tag other than
 * screen data ends the loop.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.AgentMessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

class FrameReceiverStage extends PipelineStage<Void, byte[]> {
    /**
     * Frame number (8 bytes) plus width, height and image length (4 bytes each): 8 + 4 + 4 + 4 =
     * 20.
     */
    private final int minHeaderLength = 20;
    private final DataInputStream dis;
    private final AckMessageQueue sender;
    private final int chunkSize = 256 * 1024; // 256 kB
    private long lastInitTime;
    final ImageReader reader;

    FrameReceiverStage(ImageReader imageReader, long initTime, DataInputStream dis, AckMessageQueue sender) {
        this.reader = imageReader;
        this.lastInitTime = initTime;
        this.dis = dis;
        this.sender = sender;
    }

    /**
     * Read the image as a byte array, the stage is done when all bytes have been received.
     * @return whether the processing loop should continue.
     */
    @Override
    public boolean process() throws IOException, InterruptedException {
        int tag = dis.readByte();
        // logElapsed returns the current time, so the next measurement starts here.
        lastInitTime = reader.logElapsed(lastInitTime, "Has been waiting for a response: %d ms");
        boolean goOnZ = true;
        if (tag == AgentMessageType.MSG_RESPONSE_SCREEN_DATA.getCode()) {
            ValeriaScreenshotSupplier2.readLong(dis);
            final int length = ValeriaScreenshotSupplier2.readInt(dis);
            ValeriaScreenshotSupplier2.log.traceLazy(()->"Data length from Valeria streamer=" + length);
            if (length >= minHeaderLength) {
                FrameHeader2 header = new FrameHeader2(reader);
                reader.lastFrameNumber = ValeriaScreenshotSupplier2.readLong(dis);
                header.width = ValeriaScreenshotSupplier2.readInt(dis);
                header.height = ValeriaScreenshotSupplier2.readInt(dis);
                final int imageLength = ValeriaScreenshotSupplier2.readInt(dis);

                // Queued before the image bytes are read, so the acknowledgement does not wait for
                // the payload.
                sender.enqueue(new FrameAckSender(this));

                if (imageLength > 0) {
                    header.flags = ValeriaScreenshotSupplier2.readInt(dis);
                    reader.logElapsed(lastInitTime, "Has been receiving data: %d ms");
                    goOnZ = readFrame(header, dis);
                } else {
                    // No new image was sent; the last stored image or bytes are pushed again.
                    reader.publish();
                    reader.logElapsed(lastInitTime, "Has been receiving no image change: %d ms");
                }
            }
            return goOnZ && reader.isRunning();
        } else {
            ValeriaScreenshotSupplier2.log.errorLazy(()->"Unknown response " + tag);
            return false;
        }
    }

    @Override
    public int getPriority() {
        return Thread.MAX_PRIORITY;
    }

    protected boolean readFrame(final FrameHeader2 header, DataInputStream dis) throws IOException, InterruptedException {
        // With assertions enabled, every flag bit above the low 17 must be clear except bit 18.
        assert (header.flags & ~0x1ffff) == 262144;
        byte[] jpegImage = readBytes(ValeriaScreenshotSupplier2.readInt(dis), dis);
        emit(jpegImage);
        return true;
    }

    protected byte[] readBytes(int longueur, DataInputStream dis) throws IOException {
        if (longueur < 0) {
            throw new IOException("Invalid frame length: " + longueur);
        }
        // Lengths up to 256 kB are read into one array; larger ones are copied through the chunk
        // buffer, so memory grows with the bytes actually received, e.g. 614400 bytes arrive as
        // 262144, 262144 and 90112.
        if (longueur <= chunkSize) {
            byte[] imageData = new byte[longueur];
            dis.readFully(imageData);
            return imageData;
        }
        final ByteArrayOutputStream imageData = new ByteArrayOutputStream(chunkSize);
        final byte[] chunk = new byte[chunkSize];
        int remaining = longueur;
        while (remaining > 0) {
            final int n = Math.min(chunkSize, remaining);
            dis.readFully(chunk, 0, n);
            imageData.write(chunk, 0, n);
            remaining -= n;
        }
        return imageData.toByteArray();
    }
}
