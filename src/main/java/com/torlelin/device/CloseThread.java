/*
 * Runs a device's close() on a separate thread that carries the given name.
 */
package com.torlelin.device;

class CloseThread extends Thread {
    final Device device;
    final DeviceManager manager;

    CloseThread(final DeviceManager manager, final String name, final Device device) {
        super(name);
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        // Any exception from close is caught and dropped, so the thread always ends normally.
        try {
            this.device.close();
        } catch (final Exception e) {
        }
    }
}
