/*
 * Groups recorded pointer inputs into one swipe, from the first input's point to the last one's.
 * The type depends on the button and on how long the pointer was held before the second input.
 * performAction passes that hold time, both points and the whole duration to the device's drag. At
 * least two inputs are needed, and target details come from the first input, which must be an
 * ActionTarget.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class SwipeAction extends MultiAtomicAction implements ActionTarget {

    public SwipeAction(ArrayList<InputAction> inputsList) {

        super(inputsList);
        if (SwingUtilities.isLeftMouseButton(((CoordinateAction) inputsList
                .get(0)).getMouseEvent())) {
            // The hold time is the gap between the first and second events, not the whole span;
            // over 1000 ms, e.g. 1200, marks a long swipe.
            if ((inputsList.get(1).getEvent().getWhen() - inputsList.get(0)
                    .getEvent().getWhen()) > 1000)
                type = DeviceActionType.LongMouseSwipe;
            else
                type = DeviceActionType.MouseSwipe;
        } else
            type = DeviceActionType.RightSwipe;
    }

    @Override
    public String toString() {
        return super.toString() + "\tSwipe coordinates = "
                + getStartPoint().toString() + "->" + getEndPoint().toString()
                + "\n\tSwipe duration = " + getDuration() + "\n";
    }

    /**
     * Only the first and last inputs give the path, so intermediate drag points do not reach the
     * device.
     */
    public Point getStartPoint() {
        return ((ActionTarget) atomicActionList.get(0)).getPoint();
    }

    public Point getEndPoint() {
        return ((ActionTarget) atomicActionList.get(lastIndex)).getPoint();
    }

    @Override
    public Point getPoint() {
        return getStartPoint();
    }

    @Override
    public ElementLocator getElement() {
        return ((ActionTarget) atomicActionList.get(0)).getElement();
    }

    @Override
    public String getIdentification() {
        return ((ActionTarget) atomicActionList.get(0)).getIdentification();
    }

    @Override
    public Rectangle getBounds() {
        return ((ActionTarget) atomicActionList.get(0)).getBounds();
    }

    @Override
    public DumpNode getDump() {
        return ((ActionTarget) atomicActionList.get(0)).getDump();
    }
    
    @Override
    public DumpWebElement getWebElementInfo() {
        return ((ActionTarget) atomicActionList.get(0)).getWebElementInfo();
    }

    
    @Override
    protected  boolean performAction() {
        // Example: events at 0, 300 and 800 ms give a drag delay of 300 and a duration of 800.
        return dragOnDevice(resolveDevice(),
                (int) (atomicActionList.get(1).getEvent().getWhen() - atomicActionList
                        .get(0).getEvent().getWhen()), getStartPoint().x,
                getStartPoint().y, getEndPoint().x, getEndPoint().y,
                getDuration());
    }

    /**
     * Always reports true, so device failures show up only as exceptions caught by execute.
     */
    private boolean dragOnDevice(Device dev, int dragDelayMillisec, int startx,
            int starty, int endx, int endy, long duration) {
        dev.drag(dragDelayMillisec, startx, starty, endx, endy, duration);
        return true;
    }
}
