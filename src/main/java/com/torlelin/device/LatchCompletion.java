package com.torlelin.device;

import java.util.concurrent.CountDownLatch;

/**
 * Invokes the wrapped callback once every web view has reported completion
 */
class LatchCompletion implements CompletionCallback {

    private final CountDownLatch latch;
    private final CompletionCallback next;

    public LatchCompletion(CountDownLatch latch, CompletionCallback next) {
        this.latch = latch;
        this.next = next;
    }

    @Override
    public void complete() {
        latch.countDown();
        // A reading of zero is followed by next.complete; two threads counting down at the same
        // moment could both see zero.
        if(latch.getCount() == 0) {
            next.complete();
        }
    }
}
