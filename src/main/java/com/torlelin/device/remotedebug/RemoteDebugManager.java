/*
 * Puts cloud Android devices under remote debugging or Appium control through a remote agent. The
 * first device added shuts down the local ADB bridge, binds, and registers a status listener. When
 * the last device leaves, stop re-enables local ADB and drops that listener. Device state lives in
 * the inherited mState, keyed by serial, and registered listeners hear of each start and stop.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.AdbManager;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.cloud.common.CloudDevices;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;

import daemon.android.ADBForwarderHandler;
import daemon.android.ARDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoteDebugManager extends ADBForwarderHandler {
	
	/**
	 * Holds listeners weakly, so this list does not keep them alive; collected entries are skipped
	 * but stay in the list.
	 */
	private List<WeakReference<RemoteDebugListener>> listeners = new ArrayList<WeakReference<RemoteDebugListener>>();
	
	/**
	 * Creates the singleton lazily with double-checked locking on the class; the inherited
	 * mInstance field is cast back to this type.
	 */
	static public RemoteDebugManager instance() {
		if (mInstance == null) {
			synchronized (RemoteDebugManager.class) {
				if (mInstance == null)  {
					mInstance = new RemoteDebugManager();
				}
			}
		} 
		
		return (RemoteDebugManager)mInstance;
	}
	
	/**
	 * One listener for all devices, added when the first device is added and removed in stop.
	 */
	private static final DeviceListener statusListener = new DeviceStatusDispatcher();
	
	private void addStatusListener() {
		try {
			DeviceManager.getInstance().addListener(statusListener);
		}
		catch (Exception e) {
			mLog.warn("Failed to add device status change listener", e);
		}
	}
	
	private void removeStatusListener() {
		DeviceManager.getInstance().removeListener(statusListener);
	}
	
	/**
	 * Acts only on a device tracked for Appium. It is dropped, reopened locally to undo the
	 * closeDevice from addDevice, and remote mode stops once no device is left. A failed reopen is
	 * only logged.
	 */
	public void handleAppiumDeviceStopped(final Device dev) {
		if (dev == null) {
			return;
		}
		
		ARDevice device = mState.getDevice(dev.getDeviceInfo().getSerialNumber());
				
		if (null != device && device.isForAppium()) {
			removeDevice(dev);
			try {
				dev.openDevice();
			} catch (Exception e) {
				mLog.warn("remote debug failed to re-init ui automator", e);
			}
			
			if (mState.isEmpty()) {
				stop();	
			}
		}
	}
	
	public void handleDebugDeviceStopped(final Device dev) {
		if (dev == null) {
			return;
		}
		
		ARDevice device = mState.getDevice(dev.getDeviceInfo().getSerialNumber());
		
		if ((null != device) && (device.isForDebug())) {
			removeDevice(dev);
			if (mState.isEmpty()) {
				stop();
			}	
		}
	}
	
	/**
	 * Listeners are notified only when a device was actually removed, so a repeat call for the
	 * same serial does nothing.
	 */
	private synchronized void removeDevice(Device dev) {
		if (dev == null) {
			return;
		}
		
		ARDevice device = mState.removeDevice(dev.getDeviceInfo().getSerialNumber());
		if (device == null) {
			return;
		}
		
		notifyStopped(device);
	}
	
	/**
	 * Reuses a known connection to the device's remote agent; otherwise connects and looks it up
	 * again. Connection failures become an InternalException marked as an operation failure.
	 */
	private static AgentConnection getRemoteAgent(Device dev) {
		if (dev == null) {
			return null;
		}
		
		String s = dev.getDeviceInfo().getRemoteAgent();
		AgentConnection agent = AgentRegistry.getInstance().agentFor(s);
		if (null != agent) { 
			return agent;
		}
		
		try {
			AgentRegistry.getInstance().connectAgent(dev.getDeviceInfo().getRemoteAgent(), dev.getDeviceInfo().isAgentSecured());
			return AgentRegistry.getInstance().agentFor(dev.getDeviceInfo().getRemoteAgent());
		}
		catch (Exception e) {
			String message = "Failed to reach remote host machine of the device: "
					+ dev.getDeviceInfo().getSerialNumber() + " " + e.getMessage();
			
			throw new InternalException(e.getCause(), message, InternalException.OPERATION_FAILURE);
		}
	}
	
	/**
	 * startDebug and startAppium differ only in the purpose passed to addDevice.
	 */
	public void startDebug(Device dev) {
		AgentConnection remoteAgent = getRemoteAgent(dev);
		
		String agentAddr = remoteAgent.getRemoteAddress();
		int agentPort = remoteAgent.getRemotePort();

		addDevice(dev, ARDevice.RemotePurpose.DEBUG, 
				remoteAgent.getService(), agentAddr, agentPort);
	}
	
	public void startAppium(Device dev) {
		
		AgentConnection remoteAgent = getRemoteAgent(dev);
		String agentAddr = remoteAgent.getRemoteAddress();
		int agentPort = remoteAgent.getRemotePort();

		addDevice(dev, ARDevice.RemotePurpose.APPIUM, 
				remoteAgent.getService(), agentAddr, agentPort);
	}
	
	/**
	 * Checks run before any state changes. Any failure after the device enters mState removes it
	 * again and stops remote mode if no device remains, then throws a generic RuntimeException.
	 * Listeners hear of the start only on success.
	 */
	private synchronized void addDevice(Device dev, ARDevice.RemotePurpose purpose, 
			AgentManagementService agent, String agentAddr, int agentPort) {
		if (dev == null) {
			throw new InternalException(null,"Device wasn't set", 
					InternalException.USER_INPUT_ERROR);
		}
		
		String deviceSerial = dev.getDeviceInfo().getSerialNumber();	
		
		mLog.info(String.format("Adding device[%s] for remote debug", deviceSerial));
		
		if (!CloudDevices.isCloudAndroidDevice(dev)) {
			throw new InternalException(null,"Supported only on a cloud android device", 
					InternalException.USER_INPUT_ERROR);
		}
		
		if (isDeviceGrabbed(deviceSerial)) {
			throw new RuntimeException("This device is already under remote debug");	
		}
		
		ARDevice device = null;
		try {
			device = mState.addDevice(deviceSerial, purpose, agent, agentAddr, agentPort);

			//disable the local adb when the first device is added
			if (mState.getDevicesCount() == 1) {
				try {
					// This failure is rethrown, then replaced by the outer catch's message.
					AdbManager.getInstance().shutdownLocalBridge();
				} 
				catch (Exception e) {
					String message = "Failed to disable local adb";
					mLog.error(message);
					throw new RuntimeException(message);
				}
				bind();			
				addStatusListener();
			}
			
			// Appium devices are closed locally while held; handleAppiumDeviceStopped reopens
			// them.
			if (device.isForAppium()) {
				dev.closeDevice();
			}
		}
		catch (Exception e) {
			if (device != null) {
				mState.removeDevice(deviceSerial);
				if (mState.isEmpty()) {
					stop();
				}
			}
			String message = String.format("Failed to add device=%s to remote debug", deviceSerial);
			throw new RuntimeException(message);
		}
		
		notifyStarted(device);
	}
	
	public void addListener(RemoteDebugListener listener) {
		if (listeners != null) {
			listeners.add(new WeakReference<RemoteDebugListener>(listener));
		}
	}
	
	/**
	 * Each listener runs in its own try, so one failure does not stop the rest.
	 */
	private void notifyStarted(ARDevice dev) {
		if (listeners == null || dev == null) {
			return;
		}
		
		String deviceSerial = dev.getSerialNumber();
		
		for (WeakReference<RemoteDebugListener> wr : listeners) {
			try {
				if (wr.get() != null) {
					wr.get().onRemoteDebugStarted(deviceSerial);
				}
			}
			catch (Exception e) {
				mLog.warn("Remote Debug failed to notify onStarted: " + deviceSerial);
			}
		}
	}
	
	private void notifyStopped(ARDevice dev) {
		if (listeners == null || dev == null) {
			return;
		}
		
		String deviceSerial = dev.getSerialNumber();
		
		for (WeakReference<RemoteDebugListener> wr : listeners) {
			try {
				RemoteDebugListener l = wr.get();
				if (l != null) {
					l.onRemoteDebugStopped(deviceSerial);
				}
			}
			catch (Exception e) {
				mLog.warn("Remote Debug failed to notify onStopped: " + deviceSerial);
			}
		}
	}
	
	/**
	 * True only for a tracked device held for debug; isAppium does the same for Appium.
	 */
	public boolean isDebugging(Device dev) {
		if (dev == null) {
			return false;
		}
		
		ARDevice device = mState.getDevice(dev.getDeviceInfo().getSerialNumber());
		
		return (device != null && device.isForDebug());
	}
	
	public boolean isAppium(Device dev) {
		if (dev == null) {
			return false;
		}
		
		ARDevice device = mState.getDevice(dev.getDeviceInfo().getSerialNumber());
		
		return (device != null && device.isForAppium());
	}
	
	/**
	 * A failure to re-enable local ADB is logged, not thrown.
	 */
	public void stop() {
		removeStatusListener();
		
		try {
			AdbManager.getInstance().enableLocalBridge();
		}
		catch (Exception e) {
			mLog.warn("remote debug failed to enable local adb", e);
		}
	}
}
