package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.deviceactions.actions.InputAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for directing each action to the aggregator of
 * its device
 */
public class ActionRouter {
	private Map<Device, DeviceActionAggregator> deviceAggregators = new ConcurrentHashMap<>();

	public void addAction(InputAction action) {
		// Check-then-put is not atomic; two first actions for one device arriving together can
		// each create an aggregator, and one replaces the other.
		if (!deviceAggregators.containsKey(action.resolveDevice()))
			deviceAggregators.put(action.resolveDevice(), new DeviceActionAggregator());
		deviceAggregators.get(action.resolveDevice()).addAction(action);
	}

}
