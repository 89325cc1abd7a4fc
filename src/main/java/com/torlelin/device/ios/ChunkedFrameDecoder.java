/*
 * Decodes a tiled screen frame. The frame is split into a grid of tiles, and each tile is either
 * referenced by hash from the retriever's chunk cache or sent as Y, Cb and Cr planes that are
 * decoded, stored in the cache and painted. The stream is read on the calling thread in tile
 * order, while copying and painting are submitted to a Parallelizer as ChunkDecodeTask and
 * ChunkPaintTask. Cached tiles that cannot be copied yet are retried after the workers finish. On
 * success the image is published, the cache is committed and the image is kept as the base for the
 * next frame.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import org.apache.commons.lang3.mutable.MutableObject;

class ChunkedFrameDecoder extends ScreenFrameReader {
    /**
     * Hides the superclass's retriever field; both refer to the same object passed to the
     * constructor.
     */
    final ValeriaScreenshotSupplier$ImageRetriever retriever;

    ChunkedFrameDecoder(ValeriaScreenshotSupplier$ImageRetriever retriever, long waitStartMillis, DataInputStream in, AckQueue ackManager,
                        Decompressor decompressor) {
        super(retriever, waitStartMillis, in, ackManager);
        this.retriever = retriever;
        colorConfig = decompressor;
        imageHolder = new MutableObject<>(null);
        outOfMemory = new AtomicBoolean(false);
    }

    @Override
    @SneakyThrows
    protected boolean readFrame(FrameHeader header, DataInputStream in) {
        long start = retriever.logElapsed(-1L, null);

        // These checks run only with assertions enabled. The bits above 16 must equal versionFlag,
        // the low 16 bits give the format, and bit 16 requests a cache reset. For example, flags
        // 0x30002 passes both checks and resets the cache, while 0x20002 keeps it.
        assert (header.flags & ~0x1ffff) == versionFlag;
        // Frame format
        assert (header.flags & 0xFFFF) == 2;

        if ((header.flags & resetCacheFlag) != 0) {
            retriever.imageBuffer.reset();
        }

        final int maxTileWidth = ValeriaScreenshotSupplier.readInt(in);
        final int maxTileHeight = ValeriaScreenshotSupplier.readInt(in);

        int hitCount = 0;
        int totalChunkCount = 0;
        int missCount = 0;

        // Built from the header and the previous successful frame, which is null on the first
        // frame; regions not painted in this frame keep whatever the canvas starts with.
        BufferedImage image = retriever.createCanvas(header, imageHolder.getValue());

        Parallelizer e = Parallelizer.getOrCreate("YCrCb=>RGB_");
        // Set by any ChunkPaintTask that fails; copy failures of cached chunks go to pendingList
        // instead.
        AtomicBoolean error = new AtomicBoolean(false);

        // Skip a byte that is not used here
        in.readByte();

        List<PendingChunk> pendingList = new ArrayList<>();
        for (int pY = 0; pY < header.height; ) {
            // Rounding an odd edge up keeps every tile an even size. For example, height 1079 with
            // 100-pixel tiles gives a last row from 1000 to 1080, which is 80 pixels tall and one
            // pixel past the image.
            int curH = Math.min(pY + maxTileHeight, header.height);

            // Make sure curH is even
            if ((curH & 1) == 1) {
                curH++;
            }

            int realH = curH - pY;

            for (int pX = 0; pX < header.width; ) {
                int curW = Math.min(pX + maxTileWidth, header.width);
                // Make sure curW is even
                if ((curW & 1) == 1) {
                    curW++;
                }
                // Together with realH this is part of the cache key, so the same hash with another
                // size is a different entry.
                int realW = curW - pX;

                int md5 = ValeriaScreenshotSupplier.readInt(in);
                ++totalChunkCount;

                // A nonzero byte means the device sent no pixels and expects the chunk to be in
                // the cache already.
                boolean useCache = in.readByte() != 0;
                ScreenshotKey key = new ScreenshotKey(md5, realW, realH);
                // Looked up for every tile, though only the cached branch uses the result.
                ValeriaRegionDecoder chunk = retriever.imageBuffer.get(key);
                if (useCache) {
                    if (chunk == null) {
                        // Nothing more is read for a missing chunk; markMissing records the key
                        // and the tile is not painted in this frame.
                        retriever.imageBuffer.markMissing(key);
                        ++missCount;
                    } else {
                        try {
                            int chunkX = pX;
                            int chunkY = pY;
                            e.submit(
                                    new ChunkDecodeTask(this, image, realH, realW, chunk, chunkX, chunkY,
                                            pendingList));
                            ++hitCount;
                        } catch (Throwable ex) {
                            ValeriaScreenshotSupplier.log.error("Mismatch in sizes of a cached chunk and the expected one; most probably hash-function results collided", ex);
                        }
                    }
                } else {
                    int chunkX = pX;
                    int chunkY = pY;

                    // Four sizes come first: the total, then the Y, Cb and Cr byte counts. The
                    // planes follow in that same order.
                    int lagacyYCrCb_size = ValeriaScreenshotSupplier.readInt(in);
                    int ySize = ValeriaScreenshotSupplier.readInt(in);
                    int CbSize = ValeriaScreenshotSupplier.readInt(in);
                    int CrSize = ValeriaScreenshotSupplier.readInt(in);
                    assert lagacyYCrCb_size == ySize + CbSize + CrSize;

                    final byte[] yData = readBytes(ySize, in);
                    final byte[] cbData = readBytes(CbSize, in);
                    final byte[] crData = readBytes(CrSize, in);

                    // Decoded with the color configuration given to this reader, then stored in
                    // the cache under its key before painting, so later frames can refer to it by
                    // hash.
                    final ValeriaRegionDecoder decompressedChunk = new ValeriaRegionDecoder();
                    decompressedChunk.init(realW, realH, yData, cbData, crData, colorConfig);
                    // Room is reserved for the chunk's estimated size before the entry is added.
                    retriever.imageBuffer.reserve((int) decompressedChunk.estimatedSize());
                    retriever.imageBuffer.put(key, decompressedChunk);
                    
                    // Painting shares the error flag; a decoded chunk is never added to
                    // pendingList.
                    e.submit(new ChunkPaintTask(this, image, chunkX, chunkY,
                            realW, realH, decompressedChunk, error));
                }
                // The next tile starts where this one ended, including any extra pixel from
                // rounding.
                pX = curW;
            }
            pY = curH;
        }

        // Tasks must have finished before pendingList and the error flag are read below.
        e.closeAndWait(5000);

        // Retry the chunks that could not be copied yet, for at most 1000 rounds
        List<PendingChunk> tempArr = pendingList;
        // Each round calls drawInto for the chunks in pendingList, keeps the failures in copy and
        // sleeps 1 ms. It stops once a round leaves copy empty or after 1000 rounds, which is at
        // least a second of sleeps.
        for (int i = 0; !tempArr.isEmpty() && i < 1000; ++i) {
            List<PendingChunk> copy = new ArrayList<>(tempArr.size());
            for (PendingChunk ch : pendingList) {
                if (!ch.drawInto(image)) {
                    copy.add(ch);
                }
            }
            if (copy.isEmpty()) {
                // All pending chunks have been pasted
                break;
            }
            tempArr = copy;

            ThreadWaits.sleep(1L);
        }

        // |data| multiplies the cache's dataSize by 4 bytes per RGB32 pixel, so 250000 becomes
        // 1000000.
        retriever.logElapsed(start, "Has been building the image: %d ms. Hit rate=" +
                hitCount + "/" + totalChunkCount + ";|missed|=" + missCount +
                "; |cache|=" + retriever.imageBuffer.size() + ", |data|=" + retriever.imageBuffer.dataSize() * 4L // RGB32
        );

        // Returning here skips publishImage, commit and the imageHolder update, so the next frame
        // again starts from the last good image.
        if (error.get()) {
            ValeriaScreenshotSupplier.log.error("An error occurred in decoding YGrGb cached image which arrived from Valeria screen caster. " +
                    "Aborting.");
            return false;
        }

        // Set the final outcome image
        {
            publishImage(image);
        }

        // The cached image has arrived successfully, so we can
        // finalize the cache now.
        retriever.imageBuffer.commit();

        // In order to pass the image to the next round as well.
        imageHolder.setValue(image);

        // True only while the retriever is running, which tells the caller to read the next frame.
        return retriever.isRunning();
    }

    /**
     * Passed to init of every chunk decoded from raw planes.
     */
    private final Decompressor colorConfig;
    /**
     * Last successfully built image, handed to createCanvas for the next frame.
     */
    private final MutableObject<BufferedImage> imageHolder;
    /**
     * Set by ChunkPaintTask when painting a chunk runs out of memory.
     */
    final AtomicBoolean outOfMemory;
    /**
     * Bit 17, 0x20000; the flags must carry exactly this above bit 16.
     */
    private final int versionFlag = 131072;

    /**
     * Bit 16, 0x10000; when set, the chunk cache is reset before any tile is read.
     */
    private final int resetCacheFlag = 65536;
}
