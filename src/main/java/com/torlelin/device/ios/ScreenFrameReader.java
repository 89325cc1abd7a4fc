/*
 * Reads one screen response from the device stream per readResponse call and hands changed frames
 * to a subclass's readFrame. A response starts with a message code, an unused long and a data
 * length. If the length is at least 20, it carries a request id, width, height and a column count,
 * and a positive count adds flags and frame data. Each parsed response is acked through the
 * AckQueue before its image is processed, and the return value tells the caller whether to keep
 * reading.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.AgentMessageType;
import com.torlelin.image.agent.appiphone.IosAgentListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

abstract class ScreenFrameReader extends BackgroundTask<Void, BufferedImage> {
    final ValeriaScreenshotSupplier$ImageRetriever retriever;

    /**
     * Bytes the rest of the header needs: an 8-byte request id plus width, height and column count
     * at 4 bytes each, so 8+4+4+4 = 20.
     */
    private final int minDataLength = 20;
    /**
     * Payloads up to this many bytes are read into one array; larger ones are read in blocks of
     * this size.
     */
    private final int readBlockSize = 65536;
    /**
     * Start of the current wait, moved forward each time logElapsed is called with it.
     */
    private long waitStartMillis;

    protected ScreenFrameReader(ValeriaScreenshotSupplier$ImageRetriever retriever, long waitStartMillis, DataInputStream in,
                                AckQueue ackManager) {
        this.retriever = retriever;
        this.waitStartMillis = waitStartMillis;
        this.in = in;
        this.ackManager = ackManager;
    }

    protected abstract boolean readFrame(FrameHeader header, DataInputStream in) throws IOException, InterruptedException;

    @Override
    public boolean readResponse() throws IOException, InterruptedException {
        // Returning here reads nothing from the stream, so the response stays unread until a
        // listener appears.
        if (retriever.supplier.screenListener == null) {
            ValeriaScreenshotSupplier.log.debug("Skip requesting a new screenshot because there is no consumer of it");
            return retriever.isRunning();
        }

        FrameHeader header;

        // Blocks until the device sends the next message code.
        final byte mgmg = in.readByte();

        waitStartMillis = retriever.logElapsed(waitStartMillis, "Has been waiting for a response: %d ms");

        boolean cont = true;
        if (mgmg == AgentMessageType.MSG_RESPONSE_SCREEN_DATA.getCode()) {
            // The first long of the response is not used
            ValeriaScreenshotSupplier.readLong(in);
            final int dataLength = ValeriaScreenshotSupplier.readInt(in);
            ValeriaScreenshotSupplier.log.debug("Data length from Valeria streamer=" + dataLength);
            // A length under 20 leads to no further reads and leaves cont true.
            if (dataLength >= minDataLength) {
                header = new FrameHeader(retriever);
                // Stored on the retriever, where the ack messages read it at the moment they are
                // sent.
                retriever.requestId = ValeriaScreenshotSupplier.readLong(in);
                header.width = ValeriaScreenshotSupplier.readInt(in);
                header.height = ValeriaScreenshotSupplier.readInt(in);
                final int numOfChunkCols = ValeriaScreenshotSupplier.readInt(in);

                // A positive column count marks a changed frame with flags and tile data; zero or
                // less means the screen did not change.
                if (numOfChunkCols > 0) {
                    header.flags = ValeriaScreenshotSupplier.readInt(in);

                    retriever.logElapsed(waitStartMillis, "Has been receiving data: %d ms");

                    // Queued before readFrame, so the sender thread can write the ack while the
                    // frame is still being decoded.
                    ackManager.enqueue(new ScreenFrameAck(this));

                    cont = readFrame(header, in);
                } else {
                    ackManager.enqueue(new NoChangeFrameAck(this));

                    // The lock state only feeds a log line; any failure while reading it is
                    // ignored.
                    if (retriever.supplier.device instanceof IosAgentListener) {
                        final IosAgentListener iosDevice = (IosAgentListener) retriever.supplier.device;
                        try {
                            if ("locked".equals(iosDevice.getInstrumentation().getScreenState().getState())) {
                                ValeriaScreenshotSupplier.log.info("The device is locked. A black image must be presented -- SA-12392");
                            }
                        } catch (Throwable ignored) {
                            // The lock state is only used for logging
                        }
                    }

                    // Listeners are notified even though no new image was built.
                    retriever.notifyListener();

                    retriever.logElapsed(waitStartMillis, "Has been receiving no image change: %d ms");
                }
            }
            // Even a successful frame ends reading once the retriever stops.
            cont = cont && retriever.isRunning();
        } else {
            ValeriaScreenshotSupplier.log.error("Unknown response " + mgmg);
            // Any other message code returns false without reading further from the stream.
            return false;
        }
        return cont;
    }

    @Override
    public int getPriority() {
        return 10;
    }

    /**
     * A negative length throws IOException. Up to 65536 bytes are read into one array of the exact
     * size. Larger payloads are read in 65536-byte blocks, so 150000 bytes arrive as 65536, 65536
     * and 18928. readFully throws if the stream ends early.
     */
    protected byte[] readBytes(final int dataLength, final DataInputStream in) throws IOException {
        if (dataLength < 0) {
            throw new IOException("Invalid data length from Valeria streamer: " + dataLength);
        }
        if (dataLength <= readBlockSize) {
            final byte[] bytes = new byte[dataLength];
            in.readFully(bytes);
            return bytes;
        }
        // Larger payloads grow only as their bytes actually arrive
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(readBlockSize);
        final byte[] block = new byte[readBlockSize];
        int remaining = dataLength;
        while (remaining > 0) {
            final int n = Math.min(remaining, block.length);
            in.readFully(block, 0, n);
            buffer.write(block, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    private final DataInputStream in;
    /**
     * Receives an ack for each screen-data response whose length is at least 20.
     */
    private final AckQueue ackManager;

}
