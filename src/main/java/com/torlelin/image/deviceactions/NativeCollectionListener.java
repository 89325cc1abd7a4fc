package com.torlelin.image.deviceactions;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.MultiAtomicAction;
import com.torlelin.image.deviceactions.actions.SendTextAction;
import com.torlelin.image.deviceactions.analyzer.ClickTargetResolver;
import com.torlelin.image.report.ReportRecorder;
import com.torlelin.image.roll.RollManager;
import com.torlelin.recorder.MouseRecorder;

import imagestudio.panels.ScreenPanel;

import org.apache.log4j.Logger;

/**
 * Listener that collects native dumps, web dumps, identification and screenshots around each
 * executed action.
 */
public class NativeCollectionListener implements ActionListener2 {

    private DeviceAction currentAction = null;
    private Logger _log = Logger.getLogger(NativeCollectionListener.class);

    @Override
    public synchronized void doBeforeAction(DeviceAction action) {
        currentAction = action;
        if (((currentAction instanceof MultiAtomicAction && !(currentAction instanceof SendTextAction))
                || (currentAction instanceof InputAction && !((InputAction) currentAction).isEnabled()))) {
            return;
        }
        // Screenshot is taken before any dump collection, so it reflects the screen state prior to
        // the action.
        updateRecordingState(true);
        collectNativeIfNeeded(true);
        collectDumpIfNeeded(true);

    }

    @Override
    public synchronized void doAfterAction(DeviceAction action) {
        currentAction = action;
        collectNativeIfNeeded(false);
        collectDumpIfNeeded(false);
    }

    @Override
    public void actionQueued(DeviceAction action) {
        //Unused for now
    }


    /**
     * Check whether various dumps or identification details needs to be collected.
     *
     * @param before - specify whether the analysis is taking place before or after action execution.
     */

    private void collectNativeIfNeeded(boolean before) {
        // Nothing is collected in manual mode unless the report records, which the manualMode checks
        // below then handle.
        if (StudioConfig.isManualMode() && !ReportRecorder.getInstance().isEnabled()) {
            return;
        }

        boolean collectDump = false;
        boolean swipeRecording = false;
        // Web mode holds when report recording is enabled in manual mode, or when the roll
        // manager's current device is an AbstractDevice; each singleton is null-checked first.
        boolean webMode = (StudioConfig.manualMode &&
                ReportRecorder.getInstance() != null && ReportRecorder.getInstance().isEnabled()) ||
                (RollManager.getInstance() != null && RollManager.getInstance().getCurrentDevice() instanceof AbstractDevice);
        MouseRecorder recorder = null;

        // Any missing link in the action, device, screen state chain is logged and leaves recorder
        // null, which disables swipe collection.
        if (currentAction != null) {
            Device device = currentAction.resolveDevice();
            if (device != null) {
                ControlWindow controlWindow = device.getScreenState();
                if (controlWindow != null) {
                    recorder = ((ScreenPanel) controlWindow).getRecorder();
                } else {
                    _log.error("currentAction.getDeviceForExecution().getUiFrame() = null in collectNativeIfNeeded()");
                }
            } else {
                _log.error("currentAction.getDeviceForExecution() = null in collectNativeIfNeeded()");
            }
        } else {
            _log.error("currentAction = null in collectNativeIfNeeded()");
        }

        if (recorder != null) {
            swipeRecording = recorder.isSwipeMode();
        }

        // Handle swipe recording collection.
        if (swipeRecording) {
            // In swipe mode, coordinate actions have their element and dump resolved only before
            // execution; an after call returns here and skips web-mode handling too.
            if (currentAction instanceof CoordinateAction) {

                // Collect only before the action.
                if (before == false) {
                    return;
                }

                ((CoordinateAction) currentAction).findElement();
                ((CoordinateAction) currentAction).loadDumpInfo();
            }
        }

        // Handle web mode collection.
        if (webMode) {
            // Input actions load their dump before execution; send-text actions collect theirs
            // afterwards, except on WP8 devices.
            if (currentAction instanceof InputAction) {
                // Don't wait for post action operations for coordinate or agent based actions.
                if (before == false) {
                    return;
                }

                ((InputAction) currentAction).loadDumpInfo();
            } else if (currentAction instanceof SendTextAction) {
                // Don't wait for pre action operations for SendText actions.
                if (before == true) {
                    return;
                }
                // Collect send text dump after the action occurred.
                if (currentAction.resolveDevice().getDeviceType() != DeviceType.WP8)
                    ((SendTextAction) currentAction).collectDump();
            }
        }
    }


    /**
     * Check whether web dumps and web identification details needs to be collected.
     *
     */
    private void collectDumpIfNeeded(boolean before) {
        // Should not occur in manual mode, unless the report records.
        if (StudioConfig.isManualMode() && !ReportRecorder.getInstance().isEnabled()) {
            return;
        }

        // Unlike collectNativeIfNeeded, this path does not null-check currentAction, its device
        // or screen state; a null throws and is caught by the manager's listener loop.
        boolean recording = false, swipeRecording = false;
        boolean webMode = false;

        if (StudioConfig.manualMode) {
            recording = ReportRecorder.getInstance().isEnabled() || RollManager.getInstance().getCurrentDevice() instanceof AbstractDevice;
            webMode = ((ScreenPanel) currentAction.resolveDevice().getScreenState()).getRecorder() != null;
        } else {
            MouseRecorder mouseRecorder =
                    ((ScreenPanel) currentAction.resolveDevice().getScreenState()).getRecorder();
            swipeRecording = mouseRecorder != null && mouseRecorder.isSwipeMode();
        }

        if (swipeRecording || recording || webMode) {
            // Coordinate actions are processed only before execution, and only when the stored
            // dump still matches the device's current screen.
            if (currentAction instanceof CoordinateAction) {
                if (before == true) { // Don't wait for post action operations.
                    if (ClickTargetResolver.isClickable(currentAction.getDump(), currentAction.resolveDevice())) {
                        try {
                            // With recording on a full web dump is collected; otherwise only the
                            // identification string is computed.
                            if (recording) {
                                ((CoordinateAction) currentAction).collectWebDump();
                            } else {
                                ((CoordinateAction) currentAction).computeIdentification();
                            }
                        } catch (Exception e) {
                            Logger.getLogger(DeviceActionManager.class.getName()).error(e.getMessage());
                        }
                    }
                }
            } else {
                // Non-coordinate actions are processed only after execution, and only send-text
                // actions on non-WP8 devices when recording.
                if (before == false) { // Don't wait for pre action operations.
                    if (recording) {
                        if ((currentAction instanceof SendTextAction) &&
                                (currentAction.resolveDevice().getDeviceType() != DeviceType.WP8)) {
                            if (ClickTargetResolver.isClickable(((SendTextAction) currentAction).getCollectedDump(), currentAction.resolveDevice()))
                                ((SendTextAction) currentAction).collectWebDump();
                        }
                    }
                }
            }
        }
    }

    /**
     * Check whether image needs to be captured and if so - capture it.
     *
     */
    private void updateRecordingState(boolean before) {
        // Capture image if input action.
        InputAction inputAction = null;

        // Only input action should process further.
        if (currentAction instanceof InputAction) {
            inputAction = (InputAction) currentAction;
        } else {
            return;
        }

        if (before) {
            inputAction.captureScreenshot();
        } else {
            inputAction.captureBaseScreenshot();
        }
    }
}
