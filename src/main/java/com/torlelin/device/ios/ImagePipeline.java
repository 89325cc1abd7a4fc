/*
 * Runs a linear chain of stages with one thread per stage, where addStage joins each new stage to
 * the one before it. start launches every thread and blocks on the gate; abort, called by a stage
 * thread or from outside, sets the shared aborted flag, interrupts the other threads and releases
 * the gate so start returns.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLevelLogger;
import com.torlelin.utils.ResumeTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class ImagePipeline {
    static final AbstractLevelLogger LOG = AbstractLevelLogger.forClass(ImagePipeline.class).withName("valeria");

    private List<PipelineStage2<?, ?>> stages = new ArrayList<>();
    private List<Thread> threads = new ArrayList<>();
    private ResumeTarget gate = new ResumeTarget();
    AtomicBoolean aborted = new AtomicBoolean(false);

    public <In, Out> void addStage(PipelineStage2<In, Out> s) {
        // The index is the stage's position; a stage added after start gets a thread that is never
        // started.
        int idx = stages.size();
        stages.add(s);
        Thread t = new PipelineStageThread2(this, s, idx);
        t.setName("ValeriaPipeline stage#" + idx);
        s.setIndex(idx);
        t.setPriority(s.getPriority());
        threads.add(t);
        s.setPipeline(this);
        if (idx == 0)
            return;

        // A capacity of one holds at most a single item between two neighbouring stages.
        final BlockingQueue<?> inbetween = new ArrayBlockingQueue<>(1);
        @SuppressWarnings("unchecked") final PipelineStage2<?, ?> previous = stages.get(idx - 1);
        @SuppressWarnings("unchecked") final PipelineStage2<Out, ?> previousCasted = (PipelineStage2<Out, ?>) previous;
        @SuppressWarnings("unchecked") final BlockingQueue<Out> afterPrevious = (BlockingQueue<Out>) inbetween;
        previousCasted.setOutputQueue(afterPrevious);
        s.setInputQueue(afterPrevious);
    }

    public void abort(Thread t) {
        if (null == t) {
            LOG.debug("ValeriaPipeline is aborted");
        } else {
            LOG.debug("ValeriaPipeline is aborted by thread " + t.getName());
        }
        aborted.set(true);

        for (Thread u : threads) {
            // The calling thread is skipped, and any failure is ignored so the remaining threads
            // are still interrupted.
            if (u != t) try {
                u.interrupt();
            } catch (Throwable throwable) {
                // nothing
            }
        }

        gate.release();
    }

    public void start() {
        for (Thread t : threads)
            t.start();

        try {
            gate.await(1000000000L);
        } catch (InterruptedException intEx) {
            LOG.info("ValeriaPipeline was interrupted", intEx);
        }
    }
}
