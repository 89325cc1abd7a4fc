package com.torlelin.device.ios;

/**
 * Runs one stage of the pipeline until the stage finishes or the pipeline is aborted.
 */
class PipelineStageThread2 extends Thread {
    final ImagePipeline pipeline;
    final PipelineStage2 stage;
    final int index;

    PipelineStageThread2(ImagePipeline pipeline, PipelineStage2 stage, int index) {
        super();
        this.pipeline = pipeline;
        this.stage = stage;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            // The loop ends when process returns false, when the pipeline is aborted, or when
            // process throws.
            while (stage.process()) {
                if (pipeline.aborted.get()) // Clean ending
                    break;
            }
        } catch (Throwable throwable) {
            ImagePipeline.LOG.error("An error occurred in stage#" + index + ". The pipeline is terminated", throwable);
        }
        // A stage that ends on its own aborts the whole pipeline, passing itself so it is not
        // interrupted.
        if (!pipeline.aborted.get()) {
            pipeline.abort(this);
        }
    }

}
