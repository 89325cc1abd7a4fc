package com.torlelin.device.ios;

import com.torlelin.logging.LambdaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple pipeline of processing stages.
 * Each stage runs on its own thread; consecutive stages are linked by single-element queues.
 * <ul>
 *     <li>Each stage's <code>process</code> method is called in a loop until it returns false or the pipeline is aborted.</li>
 *     <li>A stage reads its input with <code>takeInput</code> and passes its output on with <code>emit</code>.</li>
 *     <li>When a stage stops or fails, the pipeline is aborted and the other stage threads are interrupted.</li>
 * </ul>
 */
class Pipeline {

  static final LambdaLogger log = LambdaLogger.getLogger(Pipeline.class);

  private List<PipelineStage<?, ?>> stages = new ArrayList<>();
  private List<Thread> threads = new ArrayList<>();
  AtomicBoolean aborted = new AtomicBoolean(false);
  private Semaphore completion = new Semaphore(0);

  /**
   * All stages must be added before start. Stage n's output queue is stage n+1's input queue. The
   * first stage has no input queue, and the last has no output queue.
   */
  public <In, Out> void addStage(PipelineStage<In, Out> stage) {
    int stageNo = stages.size();
    stages.add(stage);
    // bind the stage to a new thread
    Thread thread = new PipelineStageThread(this, stage, stageNo);
    thread.setName("Pipeline stage#" + stageNo);
    stage.setIndex(stageNo);
    thread.setPriority(stage.getPriority());
    threads.add(thread);
    stage.setPipeline(this);
    if (stageNo == 0)
      return;
    // link with the previous stage through a channel
    final ArrayBlockingQueue queue = new ArrayBlockingQueue<>(1);
    stages.get(stageNo - 1).setOutputQueue(queue);
    stage.setInputQueue(queue);
  }


  /**
   * May run more than once; each call adds a permit. The initiator is not interrupted, so it can
   * finish its own shutdown.
   */
  public void abort(Thread initiator) {
    if (initiator == null)
      log.debug("Pipeline is aborted");
    else
      log.debugLazy(() -> "Pipeline is aborted by thread " + initiator.getName());
    aborted.set(true);
    threads.stream().filter(t -> t != initiator).forEach(t -> {
      try {
        t.interrupt();
      } catch (Throwable ignored) {
      }
    });
    completion.release();
  }

  /**
   * Starts the stage threads and blocks until the pipeline is aborted.
   */
  public void start() {
    // execute the stages in their own threads
    threads.forEach(Thread::start);
    // Returns at the first abort, or when the caller is interrupted. Stage threads are not joined,
    // so they may still be running.
    try {
      completion.acquire();
    } catch (InterruptedException e) {
      log.info("Pipeline was interrupted", e);
    }
  }

}
