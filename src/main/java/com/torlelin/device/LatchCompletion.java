package com.torlelin.device;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Invokes the wrapped callback once every web view has reported completion
 */
class LatchCompletion implements CompletionCallback {

    private final CountDownLatch latch;
    private final CompletionCallback next;
    private final AtomicBoolean completed = new AtomicBoolean(false);

    public LatchCompletion(CountDownLatch latch, CompletionCallback next) {
        this.latch = latch;
        this.next = next;
    }

    @Override
    public void complete() {
        latch.countDown();
        // A reading of zero is followed by next.complete once; two threads counting down at the same
        // moment could both see zero, so only the first to set the flag calls it.
        if(latch.getCount() == 0 && completed.compareAndSet(false, true)) {
            next.complete();
        }
    }
}
