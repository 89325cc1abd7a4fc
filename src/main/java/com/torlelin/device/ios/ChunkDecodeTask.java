/*
 * Pastes one cached chunk into the frame image on a Parallelizer worker. When the retriever's
 * copyChunk reports failure, the chunk is recorded as a PendingChunk so that ChunkedFrameDecoder
 * can retry it after all workers have finished.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

class ChunkDecodeTask implements Callable<Void> {
    
    ChunkDecodeTask(ChunkedFrameDecoder decoder, BufferedImage image, int curH, int curW, ValeriaRegionDecoder dec, int x, int y, List<PendingChunk> pendingList) {
        this.decoder = decoder;
    	this.image = image;
        this.height = curH;
        this.width = curW;
        this.chunk = dec;
        this.chunkX = x;
        this.chunkY = y;
        this.pending = pendingList;
    }
    
    @Override
    public Void call() {
        if (!decoder.retriever.copyChunk(image, height, width, chunk, chunkX, chunkY)) {
            // Many tasks share one ArrayList, so adds are serialized on the list itself.
            synchronized (pending) {
                // PendingChunk takes width before height, the reverse of copyChunk's argument
                // order.
                pending.add(new PendingChunk(decoder.retriever, chunk, chunkX, chunkY,
                        width, height));
            }
        }
        return null;
    }
    
    private final int height;
    private final int width;
    private final ValeriaRegionDecoder chunk;
    private final BufferedImage image;
    private final int chunkX;
    private final int chunkY;
    private final List<PendingChunk> pending;
    private final ChunkedFrameDecoder decoder;

}
