/*
 * Collects frames reported through onFrame into a lock-guarded set shared with PendingAckSender,
 * so frames that arrive before the queue reaches the sender go out together. A null set means no
 * batch is open; PendingAckSender.send takes the set and resets it to null.
 */
package com.torlelin.device.ios;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class AckSenderRegistry implements FrameListener {
    volatile Set<ByteEncodable> pendingFrames;
    ReentrantLock lock;
    final AckQueue sender;
    final ValeriaScreenshotSupplier$ImageRetriever imageRetriever;

    AckSenderRegistry(ValeriaScreenshotSupplier$ImageRetriever imageRetriever, AckQueue sender) {
        this.imageRetriever = imageRetriever;
        this.sender = sender;
        pendingFrames = null;
        lock = new ReentrantLock();
    }

    @Override
    public void onFrame(ByteEncodable frame) {
        boolean lastElement = false;
        lock.lock();
        try {
            lastElement = pendingFrames == null;
            if (lastElement)
                pendingFrames = new HashSet<>();
            // The HashSet keeps a single entry for frames that are equal.
            pendingFrames.add(frame);
        } finally {
            lock.unlock();
        }

        // only the first frame of a batch schedules a send; later ones join the pending set
        if (lastElement) {
            // Enqueued after unlocking because put can block on a full queue, and holding the lock
            // then would stall PendingAckSender.send, which needs the same lock.
            sender.enqueue(new PendingAckSender(this));
        }
    }
}
