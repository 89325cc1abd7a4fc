package com.torlelin.device.ios;

import com.torlelin.logging.LambdaLogger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * A stage of a {@link Pipeline}. Each stage is executed in its own thread with the priority
 * returned by {@link #getPriority()}.
 * <p/>
 * Classes derived from PipelineStage declare their input and output types and implement the
 * <code>process</code> method, which should perform a single short step and return quickly.
 * Input is read with <code>takeInput</code> and output is passed to the next stage with <code>emit</code>.
 */

abstract class PipelineStage<In, Out> {

  private static final LambdaLogger log = LambdaLogger.getLogger(PipelineStage.class);

  private BlockingQueue<In> inputQueue = null;
  private BlockingQueue<Object> outputQueue = null;
  private Pipeline pipeline;
  private Integer index = null;

  /**
   * Performs a processing iteration.
   *
   * @return whether the method should be reexecuted as soon as possible.
   */
  public abstract boolean process() throws IOException, InterruptedException;

  public int getPriority() {
    return Thread.NORM_PRIORITY;
  }

  /**
   * The cast is unchecked. Types only match because addStage links stages in order.
   */
  void setOutputQueue(BlockingQueue<?> queue) {
    outputQueue = (BlockingQueue<Object>) queue;
  }

  void setInputQueue(BlockingQueue<In> queue) {
    inputQueue = queue;
  }

  void setPipeline(Pipeline pipeline) {
    this.pipeline = pipeline;
  }

  /**
   * Only for stages after the first, which has no input queue. Blocks until the previous stage
   * emits.
   */
  protected In takeInput() throws InterruptedException {
    if (inputQueue.isEmpty())
      log.traceLazy(() -> "Probably, pipeline stage#" + describeStage() + " will be held because its input is not yet ready");
    return inputQueue.take();
  }

  /**
   * Blocks while the next stage still holds the previous item. An abort interrupt surfaces as
   * InterruptedException. In the last stage, the object is just returned.
   */
  protected Out emit(Out object) throws InterruptedException {
    if (outputQueue != null) {
      if (!outputQueue.isEmpty())
        log.traceLazy(() -> "Probably, pipeline stage#" + describeStage() + " will be held because the next stage is not yet ready to absorb a new input");
      outputQueue.put(object);
    }
    return object;
  }

  protected void setIndex(int anIndex) {
    index = anIndex;
  }

  private String describeStage() {
    return index == null ? "unknown" : index.toString();
  }
}
