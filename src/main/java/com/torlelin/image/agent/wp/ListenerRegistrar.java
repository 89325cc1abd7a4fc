/*
 * Adds the given cloud server event listener to the CloudServerManager singleton when run, so the
 * registration can be handed to another thread.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.cloud2.CloudServerEventListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;

class ListenerRegistrar implements Runnable {
	
	ListenerRegistrar(WPDeviceManager wpDeviceManager, CloudServerEventListener propListener) {
		this.manager = wpDeviceManager;
		this.listener = propListener;
	}

	@Override
	public void run() {
		CloudServerManager.getInstance().addListener(this.listener);
	}

	final WPDeviceManager manager;
	final CloudServerEventListener listener;
}
