package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class ImageDeliverStage extends PipelineStage<BufferedImage, Void> {
    final ImageReader reader;

    ImageDeliverStage(ImageReader imageReader) {
        super();
        reader = imageReader;
    }

    /**
     * Consumes one image and hands it over to the reader, which rescales and publishes it.
     * @return whether the processing loop should continue.
     */
    @Override
    public boolean process() throws InterruptedException {
        // Rescaling and publishing run on this stage's thread, so a slow sink delays taking the
        // next image.
        BufferedImage image = takeInput();
        reader.onImage(image);
        return reader.isRunning();
    }
}
