package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The root of the object hierarchy: devices and containers name it as their parent.
 */
@Component
public class MDriver extends AbstractTestableObject {

	private static MDriver instance;

	/** Whether web elements are scrolled into view before an operation runs on them. */
	public boolean webAutoScroll = true;

	private MDriver() {
		super("MDriver", Collections.<Property>emptyList(), null);
	}

	/**
	 * Created on first use under the class lock, so concurrent callers all get the same instance.
	 */
	public static synchronized MDriver getInstance() {
		if (instance == null) {
			instance = new MDriver();
		}
		return instance;
	}

	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MDRIVER).setIdName(getDisplayName()).build();
	}

	/**
	 * The studio's devices.
	 */
	@Override
	public List<ITestable> getChildren(String what) {
		// Rebuilt on each call from the device manager's current list. Each device is named by its
		// full name and serial.
		List<ITestable> devices = new LinkedList<>();
		for (Device device : DeviceManager.getInstance().getDevices())
			devices.add(MDevice.forNameAndSerial(device.getFullName(), device.getDeviceInfo().getSerialNumber()));
		return devices;
	}

	@Override
	public ITestable getParent() {
		// As the root it has no parent, which the controller sends to the add-in as an empty
		// string.
		return null;
	}

	@Override
	public ITestable.tagRECT getRectangle() {
		return null;
	}
}
