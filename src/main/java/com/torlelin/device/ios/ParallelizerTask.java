/*
 * Wraps a submitted callable so its owner's pending count is decremented when it finishes, even by
 * throwing; the callable's result is discarded.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

class ParallelizerTask implements Callable<Void> {
    final Parallelizer owner;
    final Callable callable;

    ParallelizerTask(Parallelizer owner, Callable callable) {
        this.owner = owner;
        this.callable = callable;
    }

    @Override
    public Void call() throws Exception {
        try {
            callable.call();
        } finally {
            owner.decrement();
        }
        return null;
    }
}
