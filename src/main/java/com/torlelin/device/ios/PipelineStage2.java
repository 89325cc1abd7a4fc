/*
 * Forms the base for one stage of an ImagePipeline. A subclass's process pulls from the input
 * queue with takeInput and pushes results with emit. The pipeline wires the queues, the stage
 * index and the pipeline through the package-private setters, which must run before process. The
 * output queue is typed as Object, so a stage can feed a queue of any element type.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLevelLogger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

abstract class PipelineStage2<In, Out> {
    
    protected void setIndex(int index) {
        this.index = index;
    }

    private static final AbstractLevelLogger log = AbstractLevelLogger.forClass(PipelineStage2.class).withName("valeria");
    
    private BlockingQueue<In> inputQueue = null;

    
    private BlockingQueue<Object> outputQueue = null;
    
    /**
     * Runs one unit of work using takeInput and emit.
     */
    public abstract boolean process() throws IOException, InterruptedException;
    
    private ImagePipeline pipeline;

    /**
     * The default priority is 5 for every stage unless a subclass overrides it.
     */
    public int getPriority() {
        return 5;
    }
    
    private Integer index = null;

    /**
     * The unchecked cast lets emit put an Out into a queue declared for another element type; the
     * queue's element type is not checked here.
     */
    void setOutputQueue(BlockingQueue<? extends Object> outputQueue) {
        @SuppressWarnings("unchecked")
        BlockingQueue<Object> queue = (BlockingQueue<Object>) outputQueue;
        this.outputQueue = queue;
    }
    
    void setInputQueue(BlockingQueue<In> inputQueue) {
        this.inputQueue = inputQueue;
    }

    void setPipeline(ImagePipeline pipeline) {
        this.pipeline = pipeline;
    }
    
    /**
     * Requires setInputQueue to have been called. The empty check only adds a debug hint before
     * take blocks.
     */
    protected In takeInput() throws InterruptedException {
        // If not ready to take this input stage, it'll wait for the next input...
        if (inputQueue.isEmpty()) 
            log.debug("Probably, pipeline stage#" + stageName() + " will be held because its input is not yet ready");
        // Blocks until an element arrives and throws InterruptedException if the thread is
        // interrupted while waiting.
        return inputQueue.take();
    }

    /**
     * Returns its argument unchanged, whether or not any queue received it.
     */
    protected Out emit(Out definedOut) throws InterruptedException {
        Object out = definedOut;
        // If output is null, incoming values will be ignored...
        if (outputQueue != null) {
            // A non-empty queue is only a hint that the next stage is lagging; put below is what
            // actually waits.
            if (!outputQueue.isEmpty())
                log.trace("Probably, pipeline stage#" + stageName() + " will be held because the " + //
                        "next stage is not yet ready to absorb a new input");
            // On a bounded queue that is full, put blocks this stage until the next stage takes an
            // element.
            outputQueue.put(out);
        }
        return definedOut;
    }
    
    /**
     * Before setIndex runs, log lines name the stage "unknown".
     */
    private String stageName() {
        return (index == null) ? "unknown" : index.toString();
    }
}
