/*
 * Merges a list of grouped input actions into one pinch gesture that the device performs in a
 * single call. The pinch actions' summed wheel rotations set the direction and radius. All target
 * queries are answered by the first action in the list.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.recorder.locator.ElementLocator;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

public class AggregatedPinchAction extends MultiAtomicAction implements ActionTarget {

    private int radius = 0;
    private boolean pinchIn = false;
    private Device device2;
    private Point point;

    public AggregatedPinchAction(ArrayList<InputAction> atomicActionList) {
        super(atomicActionList);
        // The first action must be a PinchAction, because it is cast to CoordinateAction here and
        // to PinchAction below; its point and device serve the whole gesture.
        this.point = ((CoordinateAction) atomicActionList.get(0)).getPoint();
        this.device2 = atomicActionList.get(0).getDevice();
        int rotation = 0;
        for (InputAction action: atomicActionList) {
            if (action instanceof PinchAction) {
                rotation += ((MouseWheelEvent) action.getEvent()).getWheelRotation();
            }
        }
        // A net rotation of zero or more means pinch in; for example, rotations of +1, +1 and -1
        // sum to 1, giving pinch in with one base radius.
        this.pinchIn = rotation >= 0;
        this.radius += (((PinchAction) atomicActionList.get(0)).getRadius() * Math.abs(rotation));
        // The radius is capped at the first action's range; with a base radius of 10 and a net
        // rotation of 3, the result of 30 becomes 25 when that range is 25.
        if (this.radius > ((PinchAction) atomicActionList.get(0)).getRange()) {
            this.radius = ((PinchAction) atomicActionList.get(0)).getRange();
        }
        this.type = pinchIn ? DeviceActionType.PinchIn : DeviceActionType.PinchOut;
    }

    @Override
    public Point getPoint() {
        return this.point;
    }

    public int getRadius() {
        return this.radius;
    }

    @Override
    public ElementLocator getElement() {
        return ((ActionTarget)this.atomicActionList.get(0)).getElement();
    }

    @Override
    public String getIdentification() {
        return ((ActionTarget)this.atomicActionList.get(0)).getIdentification();
    }

    @Override
    public Rectangle getBounds() {
        return ((ActionTarget)this.atomicActionList.get(0)).getBounds();
    }

    @Override
    protected boolean performAction() {
        return this.device2.pinch(this.pinchIn, this.point.x, this.point.y, this.radius, false);
    }

    @Override
    public DumpNode getDump() {
        return ((ActionTarget)this.atomicActionList.get(0)).getDump();
    }

    @Override
    public DumpWebElement getWebElementInfo() {
        return ((ActionTarget)this.atomicActionList.get(0)).getWebElementInfo();
    }
}
