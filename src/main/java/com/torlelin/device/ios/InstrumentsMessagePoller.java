/*
 * Background loop that, about every 50 ms, fetches pending output lines for the device from the
 * remote iOS service and passes them to the connection's output listener. It waits on the
 * connection's shared lock, so a notify on that lock wakes it early. It ends when the connection
 * is marked closed, stop() clears the running flag, the service field is null, or the wait is
 * interrupted. The line "cached connection" marks the listener alive instead of being forwarded as
 * a message.
 */
package com.torlelin.device.ios;

class InstrumentsMessagePoller implements Runnable {

    /**
     * Volatile so that a stop() call from another thread is seen at the next loop check.
     */
    private volatile boolean running;
    final IosInstrumentsConnection connection;

    InstrumentsMessagePoller(IosInstrumentsConnection connection) {
        this.connection = connection;
        this.running = true;
    }

    public void stop() {
        running = false;
    }

    public void run() {
        pollMessages();
    }

    private void pollMessages() {
        while (!connection.closed && running) {
            synchronized (connection.lock) {
                try {
                    connection.lock.wait(50);
                } catch (InterruptedException e) {
                    if (!connection.closed) {
                        IosInstrumentsConnection._log.error("Remote instruments messages poller interrupted", e);
                    }
                    return;
                }
            }
            if (connection.service == null) {
                if (!connection.closed) {
                    IosInstrumentsConnection._log.error("Remote instruments messages poller - service connection closed.");
                }
                return;
            }
            // A failed fetch leaves context null, so that round forwards nothing and the loop
            // tries again after the next wait.
            String[] context = null;
            try {
                context = connection.service.getInstrumentsConnectionOutput(connection.deviceInfo.getSerialNumber());
            } catch (Exception e) {
                IosInstrumentsConnection._log.warn("Cannot get instruments connection output", e);
            }
            if (context != null) {
                for (String s : context) {
                    if ("cached connection".equals(s)) {
                        IosInstrumentsConnection._log.info("Found cached remote connection.");
                        connection.outputListener.markAlive();
                    } else {
                        connection.outputListener.onMessage(0, s);
                    }
                }
            }
        }
    }

}
