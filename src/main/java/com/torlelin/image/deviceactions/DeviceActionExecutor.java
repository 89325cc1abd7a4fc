/*
 * Runs one device's actions in order on a single worker thread. enqueueAction puts actions on an
 * unbounded blocking queue, and run takes them one at a time, marks each as current and executes
 * it between the manager's before and after callbacks. setFuture must be given the submitted
 * task's future before cancel is called. cancel clears the running flag and interrupts the thread,
 * and the interrupt ends the loop through the InterruptedException branch.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.deviceactions.actions.DeviceAction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class DeviceActionExecutor implements Runnable {

    private Device device;
    private DeviceAction currentAction;
    private BlockingQueue<DeviceAction> actionQueue;
    private Future<?> future;
    private volatile AtomicBoolean running;
    final DeviceActionManager manager;

    public DeviceActionExecutor(DeviceActionManager manager, Device device) {
        this.manager = manager;
        this.device = device;
        this.future = null;
        this.currentAction = null;
        this.running = new AtomicBoolean(false);
        this.actionQueue = new LinkedBlockingQueue<DeviceAction>();
    }

    @Override
    public void run() {
        running.set(true);
        Thread.currentThread().setName("Action executor - " + device.getDeviceInfo().getName());
        while (running.get()) {
            try {
                // take blocks until an action arrives, and an interrupt while waiting ends the
                // thread; any other exception is logged and the loop goes on to the next action.
                currentAction = actionQueue.take();
                executeCurrentAction();
            } catch (InterruptedException e) {
                manager._log.debug("Terminate action executor thread - " + device.getDeviceInfo().getName());
                break;
            } catch (Exception e) {
                manager._log.error("Exception during process of an action on device " + device.getDeviceInfo().getName());
            }
        }
    }

    /**
     * Verify a remote device is offline
     *
     * @return true if device is offline
     */
    final boolean isOffline() {
        boolean offline = false;
        // Local devices always count as online; only a remote device whose status is Offline
        // reports true.
        if (null != device.getDeviceInfo() && device.getDeviceInfo().isRemote()) {
            offline = (device.getStatus() == DeviceStatus.Offline);
        }
        return offline;
    }

    /**
     * Dispatch the current action to the device
     */
    private void executeCurrentAction() {
        manager.doBeforeAction(currentAction);
        // The timestamp is set after the before callbacks have run, so it marks when execution
        // itself begins.
        currentAction.setTimestamp(System.currentTimeMillis());
        currentAction.execute();
        manager.doAfterAction(currentAction);
        // Cleared after the after callbacks, so getCurrentAction returns null while the thread
        // waits for the next action.
        currentAction = null;
    }

    /**
     * Add a new action to the action queue of the executor
     *
     * @param action
     */
    void enqueueAction(DeviceAction action) {
        try {
            actionQueue.put(action);
        } catch (InterruptedException e) {
            manager._log.warn("Failed to add action - " + action.getClass().getSimpleName() + " to device "
                    + device.getDeviceInfo().getName());
        }
    }

    /**
     * Kill the executor thread
     */
    final void cancel() {
        running.set(false);
        future.cancel(true);
    }

    /**
     * Set the future of the submitted executor task
     *
     * @param future
     */
    void setFuture(Future<?> future) {
        this.future = future;
    }

    final DeviceAction getCurrentAction() {
        return currentAction;
    }
}
