/*
 * Runs one pipeline stage on its own thread, calling process while it returns true and the
 * pipeline is not aborted. It aborts the whole pipeline once the loop ends or throws.
 */
package com.torlelin.device.ios;

class PipelineStageThread extends Thread {

  final PipelineStage stage;
  final int index;
  final Pipeline pipeline;

  PipelineStageThread(Pipeline pipeline, PipelineStage stage, int stageNo) {
    super();
    this.pipeline = pipeline;
    this.stage = stage;
    this.index = stageNo;
  }

  @Override
  public void run() {
    try {
      while (stage.process() && !pipeline.aborted.get()) ;
    } catch (Throwable e) {
      if (!pipeline.aborted.get())
        Pipeline.log.warnLazy(() -> "An error occurred in stage#" + index + ". The pipeline is terminated", e);
    }
    if (!pipeline.aborted.get())
      pipeline.abort(this);
  }
}
