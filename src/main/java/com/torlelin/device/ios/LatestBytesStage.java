package com.torlelin.device.ios;

class LatestBytesStage extends PipelineStage<byte[], Void> {
    final ImageReader reader;

    LatestBytesStage(ImageReader imageReader) {
        super();
        reader = imageReader;
    }

    /**
     * Consumes the latest received frame bytes and publishes them without decoding.
     * @return whether the processing loop should continue.
     */
    @Override
    public boolean process() throws InterruptedException {
        byte[] latest = takeInput();
        // Stored before publish, because publish pushes whatever latestEncoded holds; no decoding
        // is done here.
        reader.latestEncoded.set(latest);
        reader.publish();
        return reader.isRunning();
    }
}
