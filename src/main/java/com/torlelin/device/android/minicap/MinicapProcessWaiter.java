/*
 * Runs on the task executor after minicap's server has started. It watches the process handle
 * until the process ends or the client stops running, and then reports the failure to the client.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ExitStatus;
import com.torlelin.utils.ProcessHandle;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.Result;
import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.Callable;

class MinicapProcessWaiter implements Callable<Result> {
    final ProcessHandle output;
    final MinicapClient poller;
    final ProcessBuilder processBuilder;
    final MinicapSetup setup;

    MinicapProcessWaiter(MinicapSetup setup, ProcessHandle process, MinicapClient poller, ProcessBuilder processBuilder) {
        this.setup = setup;
        this.output = process;
        this.poller = poller;
        this.processBuilder = processBuilder;
    }

    /**
     * Keeps waiting on the minicap process while the waits are accepted and terminates it
     * once the client is no longer running. The client is stopped when the wait ends.
     */
    public Result waitForExit() {
        Result status;
        try {
            // The condition resets the buffer on each check and accepts, so every wait can return
            // ACCEPTED as output arrives without keeping that output.
            output.setCondition(b -> {
                b.reset();
                return Boolean.TRUE;
            });
            do {
                // The loop goes on while waits are ACCEPTED; once the client stops, terminating
                // the process lets a later wait end with another status.
                status = output.waitForResult(Duration.ofSeconds(5), Duration.ofDays(366));
                if (!poller.isRunning())
                    output.terminate();
            } while (status.getStatus() == ExitStatus.ACCEPTED);

            MinicapSetup.LOG.debug("Result of ", ProcessRunner.commandLine(processBuilder), " is (@) ", status);
        } finally {
            // In finally, so onFailed is called both after a normal end and when an exception is
            // thrown.
            poller.onFailed();
        }
        return status;
    }

    @Override
    public Result call() {
        return waitForExit();
    }
}
