/*
 * Builds an orientation poller on an executor thread. It prefers the script-based poller and
 * otherwise restarts that poller's "minicap -i" fallback, or gives null when neither can be used.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Launches an orientation poller from the first items of minicap's command, falling back
 * to the poller based on "minicap -i" when the script-based one does not run.
 */
class OrientationPollerLauncher implements Callable<MinicapOrientationPoller> {
    final MinicapSetup owner;
    final List command;
    final String screenSize;
    final String binPath;
    final Orientation initialOrientation;

    OrientationPollerLauncher(MinicapSetup owner, List command, String binPath, String screenSize, Orientation initialOrientation) {
        this.owner = owner;
        this.command = command;
        this.screenSize = screenSize;
        this.binPath = binPath;
        this.initialOrientation = initialOrientation;
    }

    public MinicapOrientationPoller runPoller() {
        // Copies the first five items of the command it was given and appends -i.
        final var av = new ArrayList<String>(6);
        for (int j = 0; j < 5; j++) {
            av.add((String) command.get(j));
        }
        av.add("-i");
        ProcessBuilder builder = new ProcessBuilder(av);

        MinicapOrientationPollerNew task = new MinicapOrientationPollerNew(owner, builder, binPath, screenSize, initialOrientation);
        // Running means the monitor script reported a pid and the poller has not been stopped.
        if (task.isRunning())
            return task;

        MinicapOrientationPollerOld fallback = task.getTask();
        // The fallback is used only if it holds an orientation, and restart may still return null;
        // otherwise it is stopped, and awaitPoller logs the null result as a failed launch.
        if (fallback.getOrientation() != null)
            return fallback.restart();
        else
            fallback.stop();
        return null;
    }

    @Override
    public MinicapOrientationPoller call() {
        return runPoller();
    }

}
