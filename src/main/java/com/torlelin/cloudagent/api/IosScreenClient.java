package com.torlelin.cloudagent.api;

/**
 * Reads screen frames of an iOS device from the cloud agent that holds it, through the agent's
 * IosDevicesService; a failed read is tried again up to attempts times.
 */
public class IosScreenClient {
    /**
     * Connect and read timeout per try, in ms: three tries can wait up to 3 × (30 + 30) = 180
     * seconds.
     */
    private static final int TIMEOUT = 30000;

    private final String serialNumber;
    private final int attempts;
    private IosDevicesService service;

    public IosScreenClient(int port, String host, String serialNumber, boolean secure) {
        this(port, host, serialNumber, 1, secure);
    }

    public IosScreenClient(int port, String host, String serialNumber, int attempts, boolean secure) {
        this.serialNumber = serialNumber;
        // Zero or negative counts become one try, which also keeps last non-null at the throw
        // below.
        this.attempts = Math.max(1, attempts);
        this.service = AgentManagementClientFactory.createIosService(host, port, TIMEOUT, secure);
    }

    public IosSlicedImage getOneSlicedImage() {
        RuntimeException last = null;
        for (int i = 0; i < attempts; i++) {
            // Read once per try, so a close() between tries gives IllegalStateException instead of
            // a null pointer.
            IosDevicesService current = service;
            if (current == null) {
                throw new IllegalStateException("Screen client of " + serialNumber + " is closed");
            }
            try {
                return current.getSlicedImage(serialNumber);
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Calling it again does nothing.
     */
    public void close() {
        if (service != null) {
            AgentManagementClientFactory.closeClient(service);
            service = null;
        }
    }
}
