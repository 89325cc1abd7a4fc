/*
 * Background thread that builds the local bridge through the shared manager instance.
 */
package com.torlelin.device;

final class AdbInitThread extends Thread {

    AdbInitThread(String initADBBridge) {
        super(initADBBridge);
    }

    @Override
    public void run() {
        AdbManager.instance.getLocalBridge();
    }
}
