/*
 * Runnable that cancels one Future with interruption; CommandSocket submits it when a reply read
 * is still running after its wait.
 */
package com.torlelin.device.android;

import java.util.concurrent.Future;

class CancelTask implements Runnable {
    final CommandSocket owner;
    final Future task;

    CancelTask(CommandSocket owner, Future task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        task.cancel(true);
    }
}
