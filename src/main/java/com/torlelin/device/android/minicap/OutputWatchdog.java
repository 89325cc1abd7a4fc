/*
 * A line filter for the orientation monitor that passes orientation changes to the poller and
 * stops the poller on silence or on unexpected output. Each non-empty buffer is checked for 'P'
 * (portrait) or 'L' (landscape), reported through onOrientationChanged and then reset. Returning
 * true ends the watch.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.utils.OutputBuffer;
import com.torlelin.utils.ProcessRunner;

import java.util.function.Predicate;

class OutputWatchdog implements Predicate<OutputBuffer> {

    OutputWatchdog(MinicapOrientationPollerNew owner, ProcessBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        // The silence limit is a third of the setup duration: 30000 ms gives 10000 ms.
        timeoutMillis = owner.setup2.duration.toMillis() / 3L;
        lastOutputTime = System.currentTimeMillis();
    }

    public boolean checkOutput(OutputBuffer readLine) {
        if (!owner.isRunning()) {
            // The monitor has stopped
            return true;
        }
        // An empty buffer only checks the silence timer, and marks the poller as not running once
        // the limit is passed.
        if (readLine.isEmpty()) {
            if ((System.currentTimeMillis() - lastOutputTime) > timeoutMillis) {
                owner.running.set(false);
                MinicapSetup.LOG.errorLazy(() -> "No new output from " + ProcessRunner.commandLine(builder)
                        + " running on device#" + owner.setup2.deviceId + " for at least "
                        + timeoutMillis + "ms");
                return true;
            }
            return false;
        }
        // 'P' is checked first, so a buffer holding both letters reports portrait.
        if (readLine.contains((byte) 'P'))
            owner.onOrientationChanged(Orientation.PORTRAIT);
        else if (readLine.contains((byte) 'L'))
            owner.onOrientationChanged(Orientation.LANDSCAPE);
        else {
            // Unknown output!
            owner.running.set(false);
            return true;
        }
        // The timer restarts only after output it recognised.
        lastOutputTime = System.currentTimeMillis();
        readLine.reset();
        return false;
    }

    @Override
    public boolean test(OutputBuffer t) {
        return checkOutput(t);
    }

    final MinicapOrientationPollerNew owner;
    final ProcessBuilder builder;

    private final long timeoutMillis;
    private long lastOutputTime;
}
