/*
 * Tracks the device orientation by running monitor_orientation.sh over adb and handing its output
 * to watchdog conditions, while keeping a "minicap -i" based poller as a fallback and as a source
 * of the screen size. The constructor resolves the initial size and orientation from its
 * arguments, from displaysize.sh or not at all, creates the fallback, and then starts monitoring.
 * If the script does not report its start, the poller is stopped. Once the script reports a pid,
 * pollOrientation runs on the task executor: it waits on the output, kills the script by that pid,
 * and launches it again until stop() is called.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.utils.ExitStatus;
import com.torlelin.utils.OutputMode;
import com.torlelin.utils.ProcessHandle;
import com.torlelin.utils.ProcessOutput;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Orientation poller running monitor_orientation.sh on the device, with a poller based on
 * "minicap -i" as a fallback.
 */
class MinicapOrientationPollerNew extends MinicapOrientationPoller {
    /**
     * Passed as the first wait duration in pollOrientation, so each run of the monitor script is
     * watched in cycles of this length before it is killed and launched again.
     */
    private final Duration pollTimeout = Duration.ofSeconds(50L);
    /**
     * Set once the monitor script has reported its start
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Poller based on "minicap -i"
     */
    private final MinicapOrientationPollerOld task;
    /**
     * Directory on the device that holds the pushed scripts; the commands for both displaysize.sh
     * and monitor_orientation.sh are built from it.
     */
    private final String scriptDirectory;
    /**
     * Command to run "source scriptDirectory/displaysize.sh" yielding output.
     */
    private final ProcessBuilder monitorBuilder;

    /**
     * The same MinicapSetup as the inherited setup field; it is read for the device id, the
     * process timeout and the manager that kills the script.
     */
    final MinicapSetup setup2;

    MinicapOrientationPollerNew(MinicapSetup owner, ProcessBuilder prescriptionCommand, String scriptDirectory,
                                String runningScreenSize, Orientation initialOrientation) {
        // The super constructor records an initial state only when both a size and an orientation
        // are given.
        super(owner, runningScreenSize, initialOrientation);
        this.setup2 = owner;
        this.scriptDirectory = scriptDirectory;
        monitorBuilder = shellCommand(scriptDirectory, "/displaysize.sh");

        // Here task is still null, so a failed displaysize.sh run makes resolveScreenSize return
        // null instead of asking the fallback; setInitialState ignores null.
        if (runningScreenSize == null) {
            final Pair<String, Orientation> dp = resolveScreenSize();
            setInitialState(dp);
            if (dp != null) {
                runningScreenSize = dp.getLeft();
                initialOrientation = dp.getRight();
            }
        }
        // The fallback starts from the same resolved size and orientation as this poller.
        task = new MinicapOrientationPollerOld(owner, prescriptionCommand, scriptDirectory, runningScreenSize, initialOrientation);
        // Blocks until runMonitor has waited for the start line; after stop(), isRunning is false
        // and OrientationPollerLauncher turns to the fallback.
        if (!startMonitoring()) {
            stop();
        }
    }

    public MinicapOrientationPollerOld getTask() {
        return task;
    }

    @Override
    public boolean isRunning() {
        // running is set only after a pid has been seen, and super.isRunning turns false once
        // stop() has been called, so both must hold.
        return running.get() && super.isRunning();
    }

    @Override
    public String getScreenSize() {
        // Each call goes through resolveScreenSize, so a cached initial state wins; without one,
        // every call runs displaysize.sh again.
        Pair<String, Orientation> dp = resolveScreenSize();
        return dp == null ? null : dp.getLeft();
    }

    /**
     * @return the screen size and orientation taken from the initial state, from displaysize.sh
     * or from the fallback task
     */
    private Pair<String, Orientation> resolveScreenSize() {
        // A recorded initial size and orientation take precedence and avoid the shell call.
        Pair<String, Orientation> initState = getInitialState();
        if (initState != null)
            return initState;
        try {
            ProcessOutput output = MinicapManager.adb.runProcess(monitorBuilder, OutputMode.STDOUT, setup2.duration);
            if (!output.isEmpty()) {
                // Both patterns are searched in the same output; grepValues gives an empty set
                // when there is no match or when a match is malformed.
                Set<String> displaySizes = grepValues(OutputPattern.CUR_DISPLAY_SIZE, output.toString()),
                        initialSizes = grepValues(OutputPattern.INIT_DISPLAY_SIZE, output.toString());

                if (displaySizes.isEmpty() || initialSizes.isEmpty()) {
                    MinicapSetup.LOG.info(() -> output + " does not contain either " + OutputPattern.CUR_DISPLAY_SIZE.getPattern().pattern()
                            + " or " + OutputPattern.INIT_DISPLAY_SIZE.getPattern().pattern());
                } else if (displaySizes.size() == 1) {
                    // Example: current sizes {1920x1080} and initial sizes {1080x1920} give
                    // 1920x1080 with LANDSCAPE, while a current size of 1080x1920 would give
                    // PORTRAIT.
                    final String displaySize = joinValues(displaySizes);
                    // portrait when the current size is one of the initial sizes
                    return Pair.of(displaySize, initialSizes.contains(displaySize) ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                } else {
                    // More than one current size is treated as ambiguous, and the method falls
                    // through to the fallback below.
                    MinicapSetup.LOG.warnLazy(() -> "There are " + displaySizes.size() + " current display sizes for device " + setup2.deviceId + ": "
                            + Joiner.on(", ").join(displaySizes));
                }

            }
        } catch (RuntimeException e) {
            MinicapSetup.LOG.warnLazy(() -> ProcessRunner.commandLine(monitorBuilder) + " caused an io-exception", e);
        }
        // Pairs the fallback's screen size with this poller's current orientation; during
        // construction task is null, so null is returned.
        return task == null ? null : Pair.of(task.getScreenSize(), getOrientation());
    }

    @Override
    protected MinicapOrientationPoller restart() {
        // Reuses this instance; null means the monitor script did not report its start.
        return startMonitoring() ? this : null;
    }

    /**
     * Starts monitor_orientation.sh and polls its output in the background.
     *
     * @return true if the monitor script has started
     */
    private boolean startMonitoring() {
        // A fresh builder is needed because arguments are appended to its command list; it shadows
        // the field that runs displaysize.sh.
        ProcessBuilder monitorBuilder = shellCommand(scriptDirectory, "/monitor_orientation.sh");
        final List av = monitorBuilder.command();
        // Passed to the script as its first argument, followed by init=<size> when an initial size
        // is recorded.
        av.add("0.250");
        Pair<String, Orientation> initState = getInitialState();
        if (initState != null)
            av.add("init=" + initState.getLeft());

        return runMonitor(monitorBuilder, true);
    }

    private boolean runMonitor(ProcessBuilder monitorBuilder, boolean async) {
        // Filled through LineConsumer while the output is read, and read only after the wait below
        // has returned.
        AtomicReference<String> previousDisplayHolder = new AtomicReference<>(null);
        final var bufferWatchdog = new ProcessHandle();
        bufferWatchdog.setCondition(new LineConsumer(this, previousDisplayHolder));
        MinicapManager.adb.startProcess(monitorBuilder, OutputMode.BOTH, bufferWatchdog);
        // Only an ACCEPTED status together with a stored line counts as a start.
        final var result = bufferWatchdog.waitForResult(Duration.ofSeconds(10L), setup2.duration);
        String previousDisplay = previousDisplayHolder.get();
        if (result.getStatus() == ExitStatus.ACCEPTED && previousDisplay != null) {
            Matcher m = OutputPattern.MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(previousDisplay);
            // The first group of the beginning pattern is the pid that is used later to kill the
            // script; without it the start counts as failed.
            String pid = m.find() ? m.group(1) : null;
            if (pid == null) {
                return false;
            }

            // Set before polling begins, so isRunning is already true when the constructor
            // returns.
            running.set(true);
            // Both calls in this class pass true, so each relaunch from pollOrientation runs as a
            // new executor task instead of nesting on the stack.
            if (async)
                TaskExecutor.getInstance().submit("Orientaion poller of " + setup2.deviceId, () -> {
                    pollOrientation(monitorBuilder, bufferWatchdog, pid);
                });
            else
                pollOrientation(monitorBuilder, bufferWatchdog, pid);
            return true;
        }
        return false;
    }


    /**
     * Waits on the monitor script's output, then kills the script and starts it again
     * unless this poller has been stopped.
     */
    private void pollOrientation(ProcessBuilder monitorBuilder, ProcessHandle bufferWatchdog, String pid) {
        // The same handle is kept, but the output that follows is now judged by OutputWatchdog
        // instead of LineConsumer.
        bufferWatchdog.setCondition(new OutputWatchdog(this, monitorBuilder));
        bufferWatchdog.waitForResult(pollTimeout, Duration.ofDays(365));
        // The script is killed after every wait, whatever ended it; the next run starts a new
        // process.
        setup2.binaryManager.killProcess(pid, setup2.deviceId, setup2.duration, "monitor_orientation.sh");
        // Only the stop flag is checked here, so a poller that has been stopped ends its loop and
        // terminates the handle.
        if (super.isRunning())
            runMonitor(monitorBuilder, true);
        else
            bufferWatchdog.terminate();
    }

    @Override
    protected String getClassName() {
        return "MinicapOrientationPollerNew";
    }
}
