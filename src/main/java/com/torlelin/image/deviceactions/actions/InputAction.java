/*
 * Base for a single recorded input on a device, such as a press, release or move. It keeps the
 * originating event, its sibling inputs in the same gesture, cached screenshots and the UI dump
 * for that moment. performAction first waits so that a release is replayed roughly as long after
 * its press as it was recorded, then calls the subclass's dispatch on the resolved device.
 * shouldExecute holds back replay while the add-in is recording in automation mode.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.EmptyPlaceholder;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.utils.ThreadWaits;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class InputAction extends DeviceAction {

    private final static Logger log = Logger.getLogger(InputAction.class);
    protected InputEvent event;
    protected DumpNode dumpInfo = null;

    InputAction(Device dev, InputEvent event) {
        super(dev);
        this.event = event;
        // The event time doubles as the action ID, e.g. an event at time 1000 gets ID 1000.
        // Without an event the current clock is used.
        ID = event != null ? event.getWhen() : System.currentTimeMillis();
    }

    /**
     * Sibling inputs of the same gesture; waitForPreviousAction treats element 0 as the press.
     */
    protected ArrayList<InputAction> groupedActions = null;

    public ArrayList<InputAction> getGroupedActions() {
        return groupedActions;
    }

    public void setGroupedActions(ArrayList<InputAction> groupedActions) {
        this.groupedActions = groupedActions;
    }

    public InputEvent getEvent() {
        return event;
    }

    protected CachedImage screenshot = null;

    public CachedImage getScreenshot() {
        return screenshot;
    }

    
    @Override
    public BufferedImage getImage2() {
        return (screenshot == null) ? null : screenshot.getImage();
    }

    protected CachedImage baseScreenshot = null;
    private EmptyPlaceholder deviceSettings = null;
    protected boolean enabled = false;

    /**
     * Captures only once, and later calls keep the first image. A failure is logged and leaves
     * screenshot null, so getImage2 then returns null.
     */
    public void captureScreenshot() {
        if (screenshot == null) {
            try {
                Frame2 screenFrame = resolveDevice().getScreen(false);
                if (screenFrame != null) {
                    screenshot = new CachedImage(screenFrame.getImage());
                }
            } catch (Exception e) {
                log.error("Could not collect screen shot", e);
            }
        }
        if (screenshot == null) {
            log.warn("screen shot is null");
        }
    }

    /**
     * Unlike captureScreenshot, nothing is caught here, so errors from the device reach the
     * caller.
     */
    public void captureBaseScreenshot() {
        if (baseScreenshot == null) {
            baseScreenshot = new CachedImage(resolveDevice().getScreen(false)
                    .getImage());
        }
    }

    public abstract boolean dispatch(Device dev);

    @Override
    public boolean performAction() {
        waitForPreviousAction();
        return dispatch(resolveDevice());
    }

    @Override
    public synchronized DumpNode getDump() {
        return dumpInfo;
    }

    /**
     * Fetches the dump at most once per action. It is synchronized together with getDump, so
     * readers see the stored value.
     */
    public synchronized void loadDumpInfo() {
        if (dumpInfo != null)
            return;
        dumpInfo = resolveDevice().getDump();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private WeakReference<ScreenProvider> deviceRef;

    public void setDeviceRef(ScreenProvider deviceRef) {
        this.deviceRef = new WeakReference<ScreenProvider>(deviceRef);
    }

    // Replays the recorded gap between a press and its release, capped at 2 seconds
    public void waitForPreviousAction() {
        try {
            // Only a MouseUp or ButtonUp in a two-element group is delayed. Any other action
            // returns at once, and a missing group throws and is only logged.
            if (((getType().equals(DeviceActionType.MouseUp)) && (getGroupedActions()
                    .size() == 2))
                    || (getType().equals(DeviceActionType.ButtonUp))
                    && (getGroupedActions().size() == 2)) {
                long fromDispatch = (getGroupedActions().get(0).getEvent()
                        .getWhen());
                long fromCreation = getGroupedActions().get(0).getTimestamp();
                // delta is the recorded press-to-release gap, and sinceCreation is the time since
                // the press's timestamp. Example: a recorded gap of 1500 ms with the press at 400
                // ms ago sleeps 1100 ms. A remainder over 2000 ms is cut to 2000, and one of 100
                // ms or less causes no sleep.
                long delta = getEvent().getWhen() - fromDispatch;
                long sinceCreation = System.currentTimeMillis() - fromCreation;
                if (sinceCreation < delta) {
                    if (delta - sinceCreation > 2000) {
                        delta = 2000;
                    } else {
                        delta = delta - sinceCreation;
                    }
                    if (delta > 100) {
                        ThreadWaits.sleep(delta);
                    }
                }
            }
        } catch (Exception e) {
            _log.error("Failed to delay LastAtomic execution");
        }
    }

    @Override
    protected boolean shouldExecute() {
        // Replay is skipped when waitForPrevious is false, or in automation mode while
        // QtpAddinController is recording.
        return waitForPrevious && !(StudioConfig.isAutomation() && QtpAddinController.getInstance().recording());
    }
}
