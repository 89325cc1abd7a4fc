/*
 * Frame reader whose readFrame decodes the frame bytes with the given Decompressor and emits a
 * BufferedImage converted with the supplier's rendering hints, so the next stage receives images
 * rather than raw bytes.
 */
package com.torlelin.device.ios;

import com.torlelin.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;

class ValeriaFrameReceiverStage extends ScreenFrameReader {

    private final int chunkSize = 256 * 1024; // 256 kB
    final Decompressor decoder;
    final ValeriaScreenshotSupplier$ImageRetriever imageRetriever;

    ValeriaFrameReceiverStage(ValeriaScreenshotSupplier$ImageRetriever imageRetriever, long initTime, DataInputStream dis, AckQueue sender, Decompressor decoder) {
        super(imageRetriever, initTime, dis, sender);
        this.imageRetriever = imageRetriever;
        this.decoder = decoder;
    }

    @Override
    protected boolean readFrame(final FrameHeader header, DataInputStream dis) throws IOException, InterruptedException {
        // With assertions enabled, the flags above the low 17 bits must equal bit 18 alone.
        assert (header.flags & ~0x1ffff) == 262144;
        int length = ValeriaScreenshotSupplier.readInt(dis);
        byte[] jpegImage = readBytes(length, dis);
        // The length read from the stream bounds the decode as well as the read.
        final BufferedImage decodedImage = ImageUtils.convert(decoder.decompressImage(jpegImage, 0, length), ValeriaScreenshotSupplier.renderingHints);
        emit(decodedImage);
        return true;
    }
}
