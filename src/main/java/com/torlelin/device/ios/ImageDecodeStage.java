package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Middle stage of the decode path: turns received JPEG bytes into an image for the deliver stage.
 */
class ImageDecodeStage extends PipelineStage<byte[], BufferedImage>{

    final ImageReader reader;

    ImageDecodeStage(ImageReader imageReader) {
        super();
        reader = imageReader;
    }

    /**
     * Consumes a byte array and converts it as an image that is later passed to the next step in the pipeline.
     * @return whether the processing loop should continue.
     */
    @Override
    public boolean process() throws IOException, InterruptedException {
        final byte[] input = takeInput();
        // Decodes the whole array from offset 0. The result is false once the reader stops, which
        // ends this stage's loop.
        final BufferedImage image = ValeriaScreenshotSupplier2.convert(reader.retriever.jpegEncoder.decompressImage(input, 0, input.length));
        emit(image);
        return reader.isRunning();
    }
}
