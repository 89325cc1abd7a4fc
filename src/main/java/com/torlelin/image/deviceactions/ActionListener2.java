/*
 * Callbacks the action manager makes when an action is queued, and just before and just after it
 * runs.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.DeviceAction;

public interface ActionListener2 {
    void doBeforeAction(DeviceAction deviceAction);
    void doAfterAction(DeviceAction deviceAction);
    void actionQueued(DeviceAction deviceAction);
}
