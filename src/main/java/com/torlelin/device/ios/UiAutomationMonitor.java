/*
 * Health-check thread for an IosInstrumentsConnection. Each pollIntervalSeconds, it asks the
 * remote service whether the UI automation connection is available. If the service says no, or
 * after four failed checks in a row, it marks the connection not alive and stops. It also stops
 * once the connection is not alive for any other reason.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadWaits;

class UiAutomationMonitor extends Thread {
    final IosInstrumentsConnection device;

    UiAutomationMonitor(IosInstrumentsConnection parentConnection, String name) {
        super(name);
        this.device = parentConnection;
    }

    public void run() {
        boolean online = true;
        boolean started = true;
        int errorCount = 0;
        while (started) {
            try {
                online = device.service.isUiAutomationConnectionAvailable(device.deviceId);
                if (!online) {
                    IosInstrumentsConnection._log.info("Connection status: " + online);
                }
                errorCount = 0;
            } catch (Exception e) {
                // online keeps its last value after an exception. Failures one to three only log,
                // and the fourth gives 4 > 3 and ends the loop.
                errorCount++;
                IosInstrumentsConnection._log.warn("Cannot check if connection ios ui automation is alive, try " + errorCount);
                if (errorCount > 3) {
                    device.setAlive(false);
                    started = false;
                }
            }
            if (!online) {
                device.setAlive(false);
                started = false;
            }
            if(!device.isAlive()){
                started = false;
            }
            // An interrupted sleep is only logged. After close, the loop ends at the next alive
            // check.
            try {
                ThreadWaits.sleep(IosInstrumentsConnection.pollIntervalSeconds * 1000);
            } catch (Exception e) {

                IosInstrumentsConnection._log.info("Monitor alive sleep was interrupted");
            }

        }
    }
}
