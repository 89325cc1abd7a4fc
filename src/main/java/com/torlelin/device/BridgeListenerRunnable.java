/*
 * Asks the cloud server manager to report the servers it already knows to the given listener;
 * AdbManager runs it on a separate thread at construction.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud2.CloudServerEventListener;

class BridgeListenerRunnable implements  Runnable {
    final AdbManager manager;

    final CloudServerEventListener listener;

    BridgeListenerRunnable(AdbManager manager, CloudServerEventListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        com.torlelin.image.agent.cloud2.CloudServerManager.getInstance().notifyExistingServers(listener);
    }

}
