/*
 * Routes device actions to one executor per device serial number and passes queue, before and
 * after events to registered listeners. submitAction finds or lazily creates the device's
 * executor, drops the action if a remote device is offline, records input actions, notifies
 * listeners and then enqueues. The executor thread later calls doBeforeAction and doAfterAction
 * around each run. The executor map and listener set are concurrent collections, so calls may come
 * from any thread; onError removes and cancels a device's executor, so the next submission for
 * that device starts a new one.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.agent.appiphone.IosTouchForwarder;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.roll.DeviceActionMonitor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public enum DeviceActionManager implements DeviceListener {

    INSTANCE;

    Logger _log = Logger.getLogger(DeviceActionManager.class);
    private ActionRouter recorder = new ActionRouter();
    private ExecutorService executor;
    private Set<ActionListener2> listeners = new CopyOnWriteArraySet<ActionListener2>();
    private Map<String, DeviceActionExecutor> deviceExecutors = new ConcurrentHashMap<String, DeviceActionExecutor>();

    DeviceActionManager() {
        // A cached pool lets each executor hold its own thread, since every executor blocks on its
        // queue for as long as it runs.
        executor = Executors.newCachedThreadPool();
        DeviceManager.getInstance().addListener(this);

        addListener(new NativeCollectionListener());
        // Which extra listeners get added depends on configuration flags read once, when the
        // singleton is created.
        if(!StudioConfig.manualMode) {
            addListener(new IosTouchForwarder());
        }

        if (StudioConfig.cloudMode) {
            addListener( DeviceActionMonitor.getInstance());
        }
    }

    public void submitAction(DeviceAction action) {
        if (null == action) {
            return;
        }
        DeviceActionExecutor deviceExecutor = findExecutor(action.getDevice());
        // An offline remote device drops the action silently: no recording, no listener calls and
        // nothing queued.
        if (deviceExecutor.isOffline()) {
            //Do nothing
        } else {
            if (InputAction.class.isInstance(action)) {
                recorder.addAction((InputAction) action);
            }
            // Each listener runs in its own try block, so one failing listener stops neither the
            // others nor the enqueue below; the copy-on-write set iterates over a snapshot, so
            // listeners may be added or removed meanwhile.
            for (ActionListener2 listener : listeners) {
                try {
                    listener.actionQueued(action);
                } catch (Exception e) {
                    _log.error("Error in listener's actionQueued.");
                }
            }
            deviceExecutor.enqueueAction(action);

        }
    }

    /**
     * Searches for existing action executor based on serial number
     *
     * @param device
     * @return existing executor or new executor
     */
    private DeviceActionExecutor findExecutor(Device device) {
        // The unlocked lookup serves the common case; a miss takes the lock in createExecutor,
        // which checks again so that two threads racing on a new serial number end up with one
        // executor and one thread.
        DeviceActionExecutor deviceExecutor = deviceExecutors.get(device.getDeviceInfo().getSerialNumber());
        if (null == deviceExecutor) {
            deviceExecutor = createExecutor(device);
        }
        return deviceExecutor;
    }

    /**
     * Creates an new executor based on serial number
     *
     * @param device
     * @return existing executor or new executor
     */
    private synchronized DeviceActionExecutor createExecutor(Device device) {
        DeviceActionExecutor deviceExecutor = deviceExecutors.get(device.getDeviceInfo().getSerialNumber());
        if (null == deviceExecutor) {
            deviceExecutor = new DeviceActionExecutor(this, device);
            deviceExecutors.put(device.getDeviceInfo().getSerialNumber(), deviceExecutor);
            // The future is kept so that cancel can later interrupt the running task.
            deviceExecutor.setFuture(executor.submit(deviceExecutor));
        }
        return deviceExecutor;
    }

    /**
     * Called on the device's executor thread; listener exceptions are logged and swallowed.
     */
    final void doBeforeAction(DeviceAction currentAction) {
        for (ActionListener2 listener : listeners) {
            try {
                listener.doBeforeAction(currentAction);
            } catch (Exception e) {
                _log.error("Error in listener's doBeforeAction.", e);
            }
        }
    }

    final void doAfterAction(DeviceAction currentAction) {
        for (ActionListener2 listener : listeners) {
            try {
                listener.doAfterAction(currentAction);
            } catch (Exception e) {
                _log.error("Error in listener's doAfterAction.");
            }
        }
    }

    public void addListener(ActionListener2 listener) {
        listeners.add(listener);
    }

    public void removeListener(ActionListener2 listener) {
        listeners.remove(listener);
    }

    /**
     * Returns null when the device has no executor or no action is running at the moment.
     */
    public DeviceAction getCurrentAction(Device device) {
        DeviceActionExecutor deviceExecutor = deviceExecutors.get(device.getDeviceInfo().getSerialNumber());
        if (null != deviceExecutor) {
            return deviceExecutor.getCurrentAction();
        }
        return null;
    }

    @Override
    public void onStart(Device device) {
    }

    @Override
    public void onStop(Device device) {
        // Makes sure the device has an executor, creating and starting one if it is missing.
        createExecutor(device);
    }

    @Override
    public void onRestart(Device device) {
    }

    /**
     * Disconnect the action executor when device fails
     *
     * @param device
     */
    @Override
    public void onError(Device device) {
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        // The executor is removed before it is cancelled, so later submissions create a new
        // executor rather than queue onto the cancelled one.
        DeviceActionExecutor deviceExecutor = deviceExecutors.remove(serialNumber);
        if (null != deviceExecutor) {
            deviceExecutor.cancel();
        }
    }

    @Override
    public void onEvent(Device device, DeviceStatus event) {
    }
}
