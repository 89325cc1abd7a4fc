/*
 * Hands ScreenMessage objects to a background worker thread that the constructor creates and
 * starts at once, so the queue is live as soon as it exists. Callers add messages with enqueue,
 * and stop raises the shared stopped flag before adding a NoOpScreenMessage.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLevelLogger;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bounded queue of messages that a single daemon thread writes to the given output stream.
 */
class AckQueue {
    static AbstractLevelLogger LOG = AbstractLevelLogger.forClass(AckQueue.class).withName("valeria");
    /**
     * Shared by all instances, so each worker thread gets a distinct numbered name.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    final BlockingQueue<ScreenMessage> queue;
    final AtomicBoolean stopped = new AtomicBoolean(false);
    private final Thread worker;

    public AckQueue(int capacity, DataOutputStream dos) {
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.worker = new AckSenderThread(this, "AckOrHashMgmtQueue#" + threadCounter.getAndIncrement(), dos);
        this.worker.setPriority(Thread.MIN_PRIORITY);
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void stop() {
        stopped.set(true);
        // The extra message gives a consumer waiting on an empty queue an element to receive after
        // the flag is set.
        enqueue(new NoOpScreenMessage(this));
    }

    public void enqueue(ScreenMessage sender) {
        try {
            // put blocks while the queue already holds capacity messages; if it is interrupted,
            // the message is dropped and only logged.
            this.queue.put(sender);
        } catch (InterruptedException e) {
            LOG.error("AckOrHashMgmtQueue.addSender() has been interrupted", e);
        }
    }
}
