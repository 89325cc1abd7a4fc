package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Maintains a collection of ACK's to be sent to the screen-sender on the device.
 */
class AckMessageQueue {
	static Logger _log = Logger.getLogger(AckMessageQueue.class);
	
    /**
     * Starts one low-priority daemon sender thread per queue, so it never keeps the JVM alive. The
     * name counter is shared by all queues.
     */
    public AckMessageQueue(int capacity, DataOutputStream out) {
        queue = new ArrayBlockingQueue<QueuedMessage>(capacity);
        Thread t = new AckQueueSenderThread(this, "AckOrHashMgmtQueue2#" + threadCounter.getAndIncrement(), out);
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

	public void stop() {
		// Lets the sender thread leave its loop; the empty message wakes it up
		stopped.set(true);
        enqueue(out -> {});
	}

    /**
     * Blocks while the queue is full. If interrupted, the message is logged and dropped.
     */
    public void enqueue(QueuedMessage msg) {
        try {
        	queue.put(msg);
		} catch (InterruptedException e) {
			_log.error("AckOrHashMgmtQueue2.addSender() has been interrupted", e);
		}
    }

    static AtomicInteger threadCounter = new AtomicInteger(0);

	final BlockingQueue<QueuedMessage> queue;
	final AtomicBoolean stopped = new AtomicBoolean(false);
}
