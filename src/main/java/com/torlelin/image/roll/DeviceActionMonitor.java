/*
 * Eagerly created singleton that registers itself with AnalyzerCommand when constructed. It
 * receives command creation and device action callbacks, whose bodies take no action.
 */
package com.torlelin.image.roll;

import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.actions.DeviceAction;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.CommandListener;

import org.apache.log4j.Logger;

public class DeviceActionMonitor implements CommandListener, ActionListener2 {

    /**
     * The constructor is public, and every instance created passes itself to
     * AnalyzerCommand.addListener, not only the singleton.
     */
    public DeviceActionMonitor() {
        AnalyzerCommand.addListener(this);
    }

    /**
     * Created during class initialisation, so the first call to getInstance triggers the
     * registration.
     */
    private static DeviceActionMonitor INSTANCE = new DeviceActionMonitor();

    public static DeviceActionMonitor getInstance() {
        return INSTANCE;
    }

    volatile int pendingCount = 0;
    private static Logger _log = Logger.getLogger(DeviceActionMonitor.class);

    @Override
    public void onCommandCreated(AnalyzerCommand command) {
    }

    @Override
    public void doBeforeAction(DeviceAction action) {

    }

    @Override
    public synchronized void doAfterAction(DeviceAction action) {
    }

    @Override
    public void actionQueued(DeviceAction action) {
    }
}
