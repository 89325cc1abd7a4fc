/*
 * Keeps a cached chunk whose copy into the frame failed, with its position and size, so
 * ChunkedFrameDecoder can repeat the same copyChunk call later. drawInto returns true once that
 * copy succeeds.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class PendingChunk {
    int x0;
    int y0;
    int width;
    int height;
    ValeriaRegionDecoder chunk;

    PendingChunk(ValeriaScreenshotSupplier$ImageRetriever retriever, ValeriaRegionDecoder chunk, int x0, int y0, int width, int height) {
        this.retriever = retriever;
        this.chunk = chunk;
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
    }

    boolean drawInto(BufferedImage image) {
        return retriever.copyChunk(image, height, width, chunk, x0, y0);
    }

    private final ValeriaScreenshotSupplier$ImageRetriever retriever;
}
