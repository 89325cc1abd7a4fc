/*
 * Final stage that publishes each image through the retriever, then asks
 * GarbageCollectionScheduler to schedule a collection sized by the latest image's estimated bytes.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

class ImageSizeStage extends PipelineStage2<BufferedImage, Void> {
    final int multiplier;
    final ValeriaScreenshotSupplier$ImageRetriever imageRetriever;

    ImageSizeStage(ValeriaScreenshotSupplier$ImageRetriever imageRetriever, int mult) {
        super();
        this.imageRetriever = imageRetriever;
        multiplier = mult;
    }

    @Override
    public boolean process() throws InterruptedException {
        BufferedImage image = takeInput();
        imageRetriever.publishImage(image);
        final long approximateSize = estimateBytes(multiplier);
        GarbageCollectionScheduler.getInstance().scheduleGc(approximateSize);
        return imageRetriever.isRunning();
    }

    private long estimateBytes(int factor) {
        final BufferedImage img = imageRetriever.latestImage.get();
        // Buffer element count times bands times banks times the multiplier, or 0 when no image
        // has been stored yet.
        return img == null ? 0 : img.getData().getDataBuffer().getSize() * img.getData().getNumBands() * img.getData().getDataBuffer().getNumBanks() * factor;
    }
}
