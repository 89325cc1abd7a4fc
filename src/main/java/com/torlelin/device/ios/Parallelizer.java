/*
 * Runs tasks on fixed thread pools shared per tag through the static map, each pool sized to the
 * processor count and created on first request. Each Parallelizer tracks only its own tasks:
 * pendingTasks starts at 1 for the caller, every submit adds one, and every finished task and
 * closeAndWait subtract one; reaching 0 opens the gate. Example: two submits make 3, both
 * finishing leaves 1, and closeAndWait drops it to 0 and returns at once.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLevelLogger;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ResumeTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helps to run a large amount of tasks on a bounded thread pool.
 */
public class Parallelizer {
    private static AbstractLevelLogger LOG = AbstractLevelLogger.forClass(Parallelizer.class).withName("valeria");
    private static Map<String, Pair<ExecutorService, Integer>> POOLS = new HashMap<>();

    public static Parallelizer getOrCreate(String tag) {
        Pair<ExecutorService, Integer> e;
        synchronized (POOLS) {
            if (POOLS.containsKey(tag)) {
                e = POOLS.get(tag);
            } else {
                // At least one thread, even if the runtime reports fewer processors.
                int nbThreads = Math.max(Runtime.getRuntime().availableProcessors(), 1);
                e = Pair.of(Executors.newFixedThreadPool(nbThreads, new NamedThreadFactory(tag)), nbThreads);
                POOLS.put(tag, e);
            }
        }
        return new Parallelizer(e);
    }

    private final ExecutorService executor;
    private final ResumeTarget gate = new ResumeTarget();
    /**
     * The initial 1 keeps the count above zero while tasks may still be submitted, so early
     * finishers cannot open the gate.
     */
    private AtomicInteger pendingTasks = new AtomicInteger(1);
    private boolean locked = false;

    private Parallelizer(Pair<ExecutorService, Integer> e) {
        executor = e.getLeft();
    }

    public void submit(Callable<Void> callable) {
        Callable<Void> spec = new ParallelizerTask(this, callable);
        synchronized (this) {
            if (locked) {
                LOG.warn("The parallelizer is already locked");
                // After closeAndWait a submitted task is dropped, not run.
                return;
            }
        }
        // Counted before submitting, so the task cannot finish and decrement first.
        pendingTasks.incrementAndGet();
        executor.submit(spec);
    }

    /**
     * Disables any further call to submit() and waits (maximum <code>timeout</code> milliseconds)
     * for the previously submitted tasks to complete.
     *
     * @param timeout maximum waiting time in milliseconds
     */
    public void closeAndWait(long timeout) {
        synchronized (this) {
            locked = true;
        }
        decrement();
        try {
            gate.await(timeout);
        } catch (InterruptedException intEx) {
            LOG.debug("The parallelizer was interrupted when it was waiting for " + timeout + "ms", intEx);
        }
    }

    final void decrement() {
        int pendingCopy = pendingTasks.decrementAndGet();
        if (pendingCopy == 0) {
            gate.resume();
        }
    }
}
