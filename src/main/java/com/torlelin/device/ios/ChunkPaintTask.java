/*
 * Writes a freshly decoded chunk's RGB pixels into its rectangle of the frame image on a worker
 * thread. Failures never leave call(): they set the shared errors flag, which makes
 * ChunkedFrameDecoder drop the whole frame. Running out of memory also raises the decoder's
 * outOfMemory flag.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class ChunkPaintTask implements Callable<Void> {
    @Override
    public Void call() {
        try {
            // With scansize equal to width, the pixel array is read as height rows of width ints,
            // so a 64x32 chunk must supply 2048 values.
            image.setRGB(x, y, width, height, chunk.get(), 0, width);
        } catch (OutOfMemoryError e) {
            ValeriaScreenshotSupplier.log.error("Not enough memory to decompress a chunk", e);
            decoder.outOfMemory.set(true);
            errors.set(true);
        } catch (Throwable ex) {
            ValeriaScreenshotSupplier.log.error("An unexpected error occurred while calculating YCrCb=>RGB", ex);
            errors.set(true);
        }
        return null;
    }
    
    ChunkPaintTask(ChunkedFrameDecoder decoder, BufferedImage image, int x, int y, int width, int height, ValeriaRegionDecoder chunk, AtomicBoolean errors) {
        this.decoder = decoder;
    	this.image = image;
		this.x = x;
		this.y = y;
        this.width = width;
        this.height = height;
        this.chunk = chunk;
		this.errors = errors;
	}
    
    private final BufferedImage image;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final ValeriaRegionDecoder chunk;
    private final AtomicBoolean errors;
    private final ChunkedFrameDecoder decoder;

}
