/*
 * Health-check thread for a RemoteIosXcAutomation. Each pollIntervalSeconds, it asks the
 * connection's service whether the XC connection is available. If the service says no, or after
 * four failed checks in a row, it marks the connection not alive and stops. It also stops once the
 * connection is not alive for any other reason, such as after close.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ThreadWaits;

class XcConnectionMonitor extends Thread {
    final RemoteIosXcAutomation connection;

    XcConnectionMonitor(RemoteIosXcAutomation connection, String name) {
        super(name);
        this.connection = connection;
    }

    public void run() {
        boolean online = true;
        boolean started = true;
        int errorCount = 0;
        while (started) {
            try {
                // When the call throws, online keeps its previous value, so a failed check alone
                // never stops the loop through the branch below.
                online = connection.service.isXCConnectionAvailable(connection.deviceId);
                if (!online) {
                    RemoteIosXcAutomation.log.info("Connection status of XC: " + online + " for device: " + connection.deviceId);
                }
                errorCount = 0;
            } catch (Exception e) {
                // Failures one to three only log, and any success resets the count. The fourth
                // failure gives 4 > 3 and ends the loop.
                errorCount++;
                RemoteIosXcAutomation.log.warn("Cannot check if XC connection ios is alive, try " + errorCount, e);
                if (errorCount > 3) {
                    connection.setAlive(false);
                    started = false;
                }
            }
            if (!online) {
                connection.setAlive(false);
                started = false;
            }
            if(!connection.isAlive()){
                RemoteIosXcAutomation.log.info("Stop monitoring remote XC connection for device: " + connection.deviceId);
                started = false;
            }
            // An exception from the sleep is only logged. The loop then ends at the next alive
            // check if close has run.
            try {
                ThreadWaits.sleep(RemoteIosXcAutomation.pollIntervalSeconds * 1000);
            } catch (Exception e) {

                RemoteIosXcAutomation.log.info("Monitor XC alive sleep was interrupted");
            }

        }
    }
}
