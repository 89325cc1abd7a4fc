/*
 * Base for gestures built from several recorded inputs. The first input supplies the device, ID,
 * flags, screenshot and dump, and the last input ends the duration span. The list is kept as
 * given, so it must be non-empty and in event order.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.imagecache.CachedImage;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class MultiAtomicAction extends DeviceAction {

    protected int lastIndex;

    MultiAtomicAction(ArrayList<InputAction> inputsList) {
        super(inputsList.get(0).resolveDevice());
        this.repeatable = inputsList.get(0).repeatable;
        this.recordable = inputsList.get(0).recordable;
        this.waitForPrevious = inputsList.get(0).waitForPrevious;
        this.logOnFailure = inputsList.get(0).logOnFailure;
        // success starts as the first input's own result.
        this.success = inputsList.get(0).success;
        this.atomicActionList = inputsList;
        this.lastIndex = inputsList.size() - 1;
        this.ID = inputsList.get(0).getID();
    }

    protected ArrayList<InputAction> atomicActionList = null;

    public ArrayList<InputAction> getAtomicActions() {
        return atomicActionList;
    }

    /**
     * Milliseconds from the first event to the last, e.g. 1200 minus 1000 gives 200.
     */
    public long getDuration() {
        return atomicActionList.get(lastIndex).getEvent().getWhen()
                - atomicActionList.get(0).getEvent().getWhen();
    }

    @Override
    public BufferedImage getImage2() {
        return getScreenshot().getImage();
    }

    public CachedImage getScreenshot() {
        return atomicActionList.get(0).getScreenshot();
    }

    @Override
    public DumpNode getDump() {
        return atomicActionList.get(0).getDump();
    }

    @Override
    protected boolean shouldExecute() {
        // The gesture is not replayed when its first input has already succeeded on its own.
        return waitForPrevious && !atomicActionList.get(0).isSuccess();
    }
}
