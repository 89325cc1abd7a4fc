package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.device.PortChangeListener;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.SyncHelper;
import com.torlelin.utils.concurrent.Poller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base of minicap's orientation pollers: keeps the current orientation of the device
 * and notifies the registered listeners when it changes.
 */
abstract class MinicapOrientationPoller implements ScreenSizeProvider, Poller {
    /**
     * Timeout taken from the screen settings
     */
    protected final long timeout;
    protected final Set<PortChangeListener> listeners;
    /**
     * Set by {@link #stop()} to request termination.
     */
    private final AtomicBoolean stopped;
    private final ElapsedTimer activityTimer;
    /**
     * Current orientation
     */
    private final AtomicReference<Orientation> orientation;
    /**
     * The setup that created this poller
     */
    final MinicapSetup setup;
    private String initialSize;
    private Orientation initialOrientationValue;

    MinicapOrientationPoller(MinicapSetup setup, String runningScreenSize, Orientation initialOrientation) {
        this.setup = setup;
        timeout = setup.settings.getLandscapeRequest().getTimeout();
        // Synchronized so listeners can be added and removed from several threads; iteration still
        // needs the set's lock.
        listeners = Collections.synchronizedSet(new HashSet<PortChangeListener>());
        stopped = new AtomicBoolean(false);
        activityTimer = new ElapsedTimer();
        orientation = new AtomicReference<>(Orientation.AUTO_ROTATE);

        if (runningScreenSize != null) {
            // A landscape start has its size swapped, so the stored initial size is the portrait
            // one.
            if (initialOrientation == Orientation.LANDSCAPE)
                runningScreenSize = MinicapSetup.swapDimensions(runningScreenSize);
            if (runningScreenSize != null && initialOrientation != null) {
                // the orientation monitor should start at first with proper state
                setInitialState(Pair.of(runningScreenSize, initialOrientation));
            }
        }
    }

    /**
     * Records the new orientation and notifies the listeners if it differs from the current one.
     *
     * @param newOrientation New orientation.
     */
    protected void onOrientationChanged(final Orientation newOrientation) {
        // A change equal to the current orientation is ignored, and so are null values.
        if (newOrientation != null && newOrientation != orientation.get()) {
            MinicapSetup.LOG.debugLazy(() -> "Orientation has changed to " + newOrientation);
            orientation.set(newOrientation);
            // Snapshot of the listeners taken under their lock
            final Iterable<PortChangeListener> applicable = SyncHelper
                    .callSynchronized(listeners, () -> new ArrayList<>(listeners));

            switch (newOrientation) {
                case PORTRAIT:
                    // Listeners receive 0 for portrait and 1 for landscape.
                    applicable.forEach(e -> e.onPortChanged(0));
                    break;
                case LANDSCAPE:
                    applicable.forEach(e -> e.onPortChanged(1));
                    break;
                default:
                    MinicapSetup.LOG.errorLazy(() -> "Orientation " + newOrientation + " is neither portrait nor landscape");
                    return;
            }

            MinicapSetup.LOG.debugLazy(() -> "Ended post-actions of orientation change of device#" + setup.deviceId + " to " + newOrientation);
        }
    }

    /**
     * Stops the monitor service
     */
    @Override
    public void stop() {
        MinicapSetup.LOG.debugLazy(() -> "Monicap orientation poller of #" + setup.deviceId + " is being stopped");
        stopped.set(true);
    }

    /**
     * @return whether the poller has not been stopped
     */
    public boolean isRunning() {
        return !stopped.get();
    }

    public Orientation getOrientation() {
        MinicapSetup.LOG.trace("MinicapOrientationPoller.getOrientation() called");
        return orientation.get();
    }

    public Orientation getInitialOrientation() {
        return initialOrientationValue;
    }

    /**
     * Adds a listener and restarts the poller if it is not running.
     *
     * @param listener PortChangeListener to add.
     */
    public void addListener(PortChangeListener listener) {
        synchronized (listeners) {
            activityTimer.updateTime();
            // Only a newly added listener restarts a stopped poller; re-adding an existing one
            // does nothing.
            if (listeners.add(listener) && !isRunning()) {
                stopped.set(false);
                restart();
            }
        }
    }

    /**
     * Removes a listener and stops the poller when no listener is left.
     *
     * @param listener PortChangeListener to remove.
     */
    @Override
    public void removeListener(PortChangeListener listener) {
        // Stops only when the removed listener was the last one; otherwise an error is logged,
        // including when other listeners remain.
        if (SyncHelper.callSynchronized(listeners, () -> listeners.remove(listener) && listeners.isEmpty()))
            stop();
        else
            MinicapSetup.LOG.errorLazy(() -> "Something wrong occurred in deleting minicap-rotation listener " + listener + " from " + SyncHelper.callSynchronized(listeners, () -> listeners.toString()));
    }

    /**
     * @return the restarted poller, or <code>null</code> if it could not be restarted
     */
    protected abstract MinicapOrientationPoller restart();

    /**
     * @return name of the class used in log messages
     */
    protected abstract String getClassName();

    /**
     * @param scriptDir adb scripts directory on the device (e.g. /data/local/tmp/minicap-devel)
     * @return Builder to run the command 'adb -s &lt;serial&gt; shell source scriptDir+scriptName'
     */
    protected ProcessBuilder shellCommand(final String scriptDir, final String scriptName) {
        return new ProcessBuilder(MinicapManager.adb.getAdbPath(), "-s", setup.deviceId, "shell", "source", scriptDir + scriptName);
    }

    /**
     * Grep from shell script output.
     *
     * @param p      Pattern to grep.
     * @param output output data applied to the pattern
     * @return The values after '=' in the found matches of {@link OutputPattern}, or an empty set
     * if a match is in a wrong format
     */
    protected Set<String> grepValues(OutputPattern p, String output) {
        Matcher m = p.getPattern().matcher(output);
        if (!m.find())
            return Collections.emptySet();
        Set<String> values = new HashSet<String>();
        // Collects the part after '=' of every match; a single malformed match discards all
        // values.
        while (true) {
            String val = m.group();
            String[] parts = val.split("=");
            if (parts.length == 2) {
                values.add(parts[1]);
                if (!m.find())
                    break;
            } else {
                MinicapSetup.LOG.errorLazy(() -> "grep " + p.getPattern() + " over '" + output + "' has yielded a result in a wrong format: " + val);
                return Collections.emptySet();
            }
        }
        return values;
    }

    protected String joinValues(Set<String> items) {
        return StringHelper.join(items);
    }

    protected final void setInitialState(Pair<String, Orientation> sizeAndOrientation) {
        if (sizeAndOrientation != null) {
            initialSize = sizeAndOrientation.getLeft();
            // The current orientation starts from the initial one as well.
            orientation.set(initialOrientationValue = sizeAndOrientation.getRight());
            MinicapSetup.LOG.debugLazy(() -> "Setting initial_orientation=" + initialOrientationValue + " of " + getClassName() + '#' + setup.deviceId);
        }
    }

    /**
     * @return result of {@link #setInitialState(Pair)}
     */
    protected final Pair<String, Orientation> getInitialState() {
        // Null unless both the size and the orientation were set.
        return initialSize != null && initialOrientationValue != null ? Pair.of(initialSize, initialOrientationValue) : null;
    }
}
