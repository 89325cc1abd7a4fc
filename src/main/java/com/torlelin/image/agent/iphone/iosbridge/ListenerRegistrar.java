/*
 * Runnable that passes the cloud listener to CloudServerManager.notifyExistingServers; the
 * registry's constructor runs it on a new thread so that call does not delay construction.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.image.agent.cloud2.CloudServerEventListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;

class ListenerRegistrar implements Runnable {
    final IosDeviceRegistry manager;
    final CloudServerEventListener listener;

    ListenerRegistrar(IosDeviceRegistry manager, CloudServerEventListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        CloudServerManager.getInstance().notifyExistingServers(listener);
    }
}
