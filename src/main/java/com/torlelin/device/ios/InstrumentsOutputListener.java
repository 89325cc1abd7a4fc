/*
 * Receives typed messages from an instruments session and tracks whether the session is alive or
 * closed. Message type 0 with the greeting marks the session alive, type 4 closes it, and type 3
 * is dropped. Every other message is passed to the owning IosUiAutomation through storeResult.
 */
package com.torlelin.device.ios;

public class InstrumentsOutputListener implements InstrumentsMessageHandler {

    private boolean closed;

    private boolean alive;
    
    private long lastPingTime;

    final IosUiAutomation owner;
    
    protected InstrumentsOutputListener(IosUiAutomation iosDerivedSdkConnection) {
        this.owner = iosDerivedSdkConnection;
        this.closed = false;
        this.alive = false;
        this.lastPingTime = 0;
    }

    @Override
    public int onMessage(int msgType, String msgValue) {
        // The greeting counts only before closing, so a late greeting cannot revive a closed
        // listener.
        if (msgType == 0 && msgValue.contains("ok, we're in...") && !closed) {
            alive = true;
        }
        if (msgType == 4) {
            IosUiAutomation._log.info("Closing instruments connection");
            closed = true;
        }
        // Type 3 messages are neither logged nor forwarded to the owner.
        if (msgType == 3) {
            //nop
        } else {
            // Pings and screen-capture commands only refresh lastPingTime and are kept out of the
            // debug log, but they are still forwarded below.
            boolean isPing = msgValue != null && ("ping".equals(msgValue) || msgValue.startsWith("target.captureRectOnScreenWithName") || msgValue.startsWith("target.captureRectWithName") || msgValue.contains("__experi_delay_screen_capture__"));
            
            if (isPing) {
                lastPingTime = System.currentTimeMillis();
            } else if (!"outputReceived:fromProcess:atTime:".equals(msgValue)) {
                IosUiAutomation._log.debug("instruments out: " + msgValue);
            }
            owner.storeResult(msgValue);
        }
        // Returns 0 once closed and 1 otherwise; the value is computed after any type-4 message in
        // this same call.
        return (closed) ? 0 : 1;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isAlive() {
        return alive;
    }

    void markAlive() {
        alive = true;
    }

    /**
     * @param closed the closed to set
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

}
