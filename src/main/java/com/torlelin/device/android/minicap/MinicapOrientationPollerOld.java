/*
 * Tracks device orientation and display size for minicap by running adb shell commands. The
 * constructor reads the display size once through the displaysize script; if that output has a
 * current display size and exactly one display size entry, useDumpsys is switched on and the size
 * is cached. From then on, orientation is inferred by comparing each fresh dumpsys size with the
 * cached one; otherwise it is parsed from the rotation command's output. restart schedules run at
 * a fixed interval, and each run passes its result to onOrientationChanged until isRunning turns
 * false.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ExitStatus;
import com.torlelin.utils.OutputMode;
import com.torlelin.utils.ProcessHandle;
import com.torlelin.utils.ProcessOutput;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.Result;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Regularly polls the device orientation on a scheduled executor.
 */
class MinicapOrientationPollerOld extends MinicapOrientationPoller implements Runnable {
    MinicapOrientationPollerOld(MinicapSetup owner, ProcessBuilder builder, String adbPrefix, String deviceSize,
            Orientation originalOrientation) {
        super(owner, deviceSize, originalOrientation);
        this.owner = owner;
        this.builder = builder;
        this.displaySizeCommand = shellCommand(adbPrefix, "/displaysize.sh");
        // Must run after displaySizeCommand is assigned and before the orientation choice, because
        // parseDisplaySize is what may set useDumpsys and cachedSize.
        String displaySize = readDumpsys();
        Orientation orientation = useDumpsys.get() ? orientationFromCache(displaySize) : readOrientation(builder);
        // The initial state is recorded here only when the caller gave no device size.
        if (deviceSize == null) {
            setInitialState(Pair.of(displaySize, orientation));
        }
    }

    @Override
    public void run() {
        // Once stopped, run throws an InternalException tagged STOP_BY_USER instead of polling.
        if (isRunning()) {
            Orientation result = useDumpsys.get() ? orientationFromCache(readDumpsys()) : readOrientation(builder);
            onOrientationChanged(result);
        } else
            throw new InternalException(null, "Stopped by method setStopped()", InternalException.STOP_BY_USER);
    }

    /**
     * The cached size is the portrait reference: with cached "1080x1920", a current "1080x1920"
     * gives PORTRAIT and "1920x1080" gives LANDSCAPE; any other differing string also counts as
     * landscape.
     */
    private Orientation orientationFromCache(String resolution) {
        // With either value null, the method falls back to the rotation command, which may itself
        // return null.
        if (resolution == null || cachedSize.get() == null) {
            // A null result cannot be compared in a reliable manner
            MinicapSetup.LOG.info(() -> "Could not read the current display size of device " + owner.deviceId);
            return readOrientation(builder);
        }
        return cachedSize.get().contentEquals(resolution) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    /**
     * Returns the initial screen size if known; otherwise reads it from dumpsys
     * when {@link #useDumpsys} is enabled, or derives it from the cached size
     * and the current orientation.
     */
    @Override
    public String getScreenSize() {
        Pair<String, Orientation> deviceSizeOnStartup = getInitialState();
        if (deviceSizeOnStartup != null)
            return deviceSizeOnStartup.getLeft();
        if (useDumpsys.get())
            return readDumpsys();
        String displaySize = cachedSize.get();
        // cachedSize is taken as the portrait size, so in landscape its dimensions are swapped
        // before returning.
        if (displaySize != null && getOrientation() == Orientation.LANDSCAPE)
            displaySize = MinicapSetup.swapDimensions(displaySize);
        return displaySize;
    }

    /**
     * Keep polling every {@link #timeout}ms.
     */
    @Override
    protected MinicapOrientationPoller restart() {
        return schedulePolling();
    }

    private MinicapOrientationPoller schedulePolling() {
        // Both the initial delay and the delay between runs are timeout milliseconds.
        TaskExecutor.instance().scheduleWithFixedDelay("MinicapOrientationPoller for device#" + owner.deviceId, this,
                timeout, timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Executes the given rotation command, extracts the orientation from its
     * output and returns it.
     *
     * @param builder
     *         the command to execute.
     * @return the orientation of the device upon success, {@code null} otherwise
     */
    private Orientation readOrientation(ProcessBuilder builder) {
        try {
            // Only stdout is read, within the owner's duration; null or empty output yields a null
            // orientation.
            ProcessOutput result = MinicapManager.adb.runProcess(builder, OutputMode.STDOUT, owner.duration);
            if (result == null || result.isEmpty())
                return null;
            String output = result.toString();
            String orientationStr;
            Matcher matcher = OutputPattern.GET_ROTATION.getPattern().matcher(output);
            // Each GET_ROTATION match is tried in turn: 180 is folded into portrait and 270 into
            // landscape, an unknown value is logged and the next match is tried, and a match with
            // no group 1 ends the loop with null.
            while (matcher.find() && (orientationStr = matcher.group(1)) != null) {
                if ("0".equals(orientationStr))
                    return Orientation.PORTRAIT;
                else if ("90".equals(orientationStr))
                    return Orientation.LANDSCAPE;
                else if ("180".equals(orientationStr)) {
                    MinicapSetup.LOG.debugLazy(() -> "Minicap returned orientation = 180 for device=" + owner.deviceId
                            + ", which is topsitorvy portrait. However, we consider it as a plain portrait.");
                    return Orientation.PORTRAIT;
                } else if ("270".equals(orientationStr)) {
                    MinicapSetup.LOG.debugLazy(() -> "Minicap returned orientation = 270 for device=" + owner.deviceId
                            + ", which is right landscape. However, we consider it as a plain landscape.");
                    return Orientation.LANDSCAPE;
                } else
                    MinicapSetup.LOG.error("Minicap returned an unknown orientation = ", orientationStr, " for device=",
                            owner.deviceId);
            }
            return null;
        } catch (Exception e) {
            // Any failure while running or parsing is logged with the command line and reported as
            // a null orientation.
            MinicapSetup.LOG.errorLazy(() -> "An error occurred while executing " + ProcessRunner.commandLine(builder),
                    e);
            return null;
        }
    }

    private String readDumpsys() {
        ProcessBuilder builder = displaySizeCommand;
        AtomicReference<String> lastLine = new AtomicReference<>(null);
        // Execute the command.
        ProcessHandle phandle = new ProcessHandle();
        // The filter parses each stdout line as it arrives and stores the first non-empty size it
        // finds in lastLine.
        phandle.setCondition(new DumpsysScreenSizeFilter(this, lastLine));
        MinicapManager.adb.startProcess(builder, OutputMode.STDOUT, phandle);
        Result result = phandle.waitForResult(Duration.of(1), owner.duration);
        phandle.setCondition(null);
        // Check the protocol.
        if (result.getStatus() == ExitStatus.ACCEPTED) {
            return lastLine.get();
        } else if (result.getStatus() == ExitStatus.END_OF_OUTPUT) {
            return parseDisplaySize(result.result.toString(), true);
        } else if (result.getStatus() == ExitStatus.EXCEPTION) {
            // In the EXCEPTION case the result field holds the failure, hence the cast.
            MinicapSetup.LOG.errorLazy(() -> "Failed to retrieve dumpsys of window from device " + owner.deviceId,
                    (Throwable) result.result);
            return null;
        } else {
            // Every other status is reported as no answer within the owner's duration.
            MinicapSetup.LOG.warnLazy(() -> "Retrieving the screen size of device " + owner.deviceId
                    + " has not yielded a result within " + owner.duration);
            return null;
        }
    }

    /**
     * Returning the flag lets the filter's return value say whether the action ran.
     */
    boolean runIf(boolean flag, Runnable runnable) {
        if (flag)
            runnable.run();
        return flag;
    }

    /**
     * Extracts the display size from dumpsys output and caches it.
     *
     * @return the display size, or {@code null} if it could not be extracted
     */
    final String parseDisplaySize(String displaySize, boolean checkErrors) {
        // The current display size pattern is tried first; only when it has no match are the width
        // and height patterns used.
        Set<String> resolutions = grepValues(OutputPattern.CUR_DISPLAY_SIZE, displaySize);
        final String result;
        if (resolutions.isEmpty()) {
            Set<String> displays = grepValues(OutputPattern.DISPLAY_WIDTH, displaySize);
            Set<String> devices = grepValues(OutputPattern.DISPLAY_HEIGHT, displaySize);
            if (displays.isEmpty() || devices.isEmpty()) {
                // checkErrors only silences this warning; the ambiguous-match warning below is
                // logged in every case.
                if (checkErrors)
                    MinicapSetup.LOG.warnLazy(() -> "Could not retrieve the display size of device " + owner.deviceId
                            + " from dumpsys: '" + displaySize + '\'');
                result = null;
            } else if (displays.size() == 1 && devices.size() == 1) {
                result = joinValues(displays) + 'x' + joinValues(devices);
            } else {
                result = null;
                MinicapSetup.LOG.warnLazy(() -> "There are numerous matches for display "
                        + OutputPattern.DISPLAY_WIDTH.getPattern().pattern() + " or/and "
                        + OutputPattern.DISPLAY_HEIGHT.getPattern().pattern() + " in: " + displaySize);
            }
            // In this branch every successful parse overwrites cachedSize, and useDumpsys is left
            // unchanged.
            if (result != null)
                cachedSize.set(result);
        } else {
            // The current size is returned even when the display size entry is missing or
            // ambiguous; only the switch to dumpsys mode depends on that entry.
            result = joinValues(resolutions);
            // Switch to dumpsys mode
            Set<String> sizes = grepValues(OutputPattern.DISPLAY_SIZE, displaySize);
            if (sizes.isEmpty())
                MinicapSetup.LOG.warn("There is no entry of " + OutputPattern.DISPLAY_SIZE.getPattern().pattern()
                        + " in: " + displaySize);
            else if (sizes.size() == 1) {
                // getAndSet makes only the first successful parse cache the size; later parses
                // leave cachedSize as the portrait reference.
                if (!useDumpsys.getAndSet(true))
                    // Save this info only once. From this point forward, the method readDumpsys() is used, and as a
                    // result, it is not necessary to store any other results.
                    cachedSize.set(result);
            } else
                MinicapSetup.LOG.warnLazy(() -> "There are numerous matches for "
                        + OutputPattern.DISPLAY_SIZE.getPattern().pattern() + " in: " + displaySize);
        }
        return result;
    }

    private final ProcessBuilder builder;
    private final ProcessBuilder displaySizeCommand;
    final MinicapSetup owner;
    /**
     * Stays null until a parse succeeds, which makes orientationFromCache and getScreenSize fall
     * back.
     */
    private final AtomicReference<String> cachedSize = new AtomicReference<>(null);
    /**
     * Once set to true it is never cleared in this class.
     */
    private final AtomicBoolean useDumpsys = new AtomicBoolean(false);

    @Override
    protected String getClassName() {
        return "MinicapOrientationPollerOld";
    }
}
