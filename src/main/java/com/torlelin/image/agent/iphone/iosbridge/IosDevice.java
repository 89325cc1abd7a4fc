/*
 * Holds one iOS device's usbmux identity and caches at most one mux bridge per Port, guarded by a
 * fair read-write lock. openBridgeSocket reuses a cached bridge while its socket is open.
 * Otherwise it builds a new one over one of three routes chosen from the host set by setHost, and
 * records it both in the per-device map and in the registry's shared bridge list. closeBridge and
 * close tear bridges down under the same write lock, while getBridge reads under the read lock.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.device.ios.usbmux.MuxEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;
import com.torlelin.logging.Log4jConfigurator;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class IosDevice {
	
	private static Logger _log = Logger.getLogger(IosDevice.class); 
	private int deviceID;
	private int productId;
	private String serialNumber;
	private String deviceName = "";
	private long locationId;
	private String connectionType;
	/**
	 * connected starts false but is a Boolean, so it can also be set to null, which isStale
	 * reports as not stale.
	 */
	private Boolean connected;
	private Boolean remote;

	private Map<Port, MuxConnection> bridgesByMuxDevice;

	private ReadWriteLock lock = new ReentrantReadWriteLock(true);
	/**
	 * A null host means no loopback or remote endpoint, so bridges then open directly on the USB
	 * port's own number.
	 */
	private String originalHostName;
	private int hostPort;
	private boolean secure;



	public IosDevice(int deviceId, int productId, String serialNumber, long locationId) {
		this(deviceId, productId, serialNumber, locationId, "", false);
	}

	public IosDevice(int deviceId, int productId, String serialNumber, long locationId, Boolean remote) {
		this(deviceId, productId, serialNumber, locationId, "", remote);
	}

	public IosDevice(UsbDeviceInfo newDevice) {
		this(newDevice.getDeviceId(),
				newDevice.getProductId(),
				newDevice.getSerialNumber(),
				newDevice.getLocationId(),
				newDevice.getConnectionType(),
				false);
	}

	public IosDevice(int deviceId, int productId, String serialNumber, long locationId,
			String connectionType,
			Boolean remote) {
		this.deviceID = deviceId;
		this.productId = productId;
		this.serialNumber = serialNumber;
		this.locationId = locationId;
		this.connectionType = connectionType;

		this.connected = false;
		this.remote = remote;
		bridgesByMuxDevice = new HashMap<Port, MuxConnection>();
	}

	public void setHost(String host, int port, boolean secure) {
	  this.originalHostName = host;
	  this.hostPort = port;
	  this.secure = secure;
	}

	public String getHostAndPort() {
	  return originalHostName == null ? "" : originalHostName + ":" + hostPort;
	}

	public boolean isSecure() {
		return secure;
	}

	public Socket openBridgeSocket(Port usbPort) {
		return openBridgeSocket(usbPort, true);
	}

	@SneakyThrows
	public Socket openBridgeSocket(Port usbPort, boolean dbgPrint) {
		// Waits at most 3 seconds for exclusive access and throws instead of blocking longer; an
		// interrupt while waiting is rethrown unchecked through SneakyThrows.
		if (!lock.writeLock().tryLock(3L, TimeUnit.SECONDS)) {
			throw new RuntimeException("could not create bridge: can not acquire lock");
		}
		try {
			MuxConnection bridge = bridgesByMuxDevice.get(usbPort);
			// A cached bridge whose socket has closed is closed again and dropped from the
			// registry list before a replacement is built under the same Port key.
			if ((bridge == null) || (bridge.getSocket().isClosed())) {
				if (bridge != null) {
					bridge.close();
					IosDeviceRegistry.getInstance().getBridges().remove(bridge);
				}

				if (originalHostName != null) {
					if (originalHostName.equalsIgnoreCase("localhost") || originalHostName.equalsIgnoreCase("127.0.0.1")) {
						if (dbgPrint) {
							_log.debug(usbPort.name() + "[" + originalHostName + ":" + hostPort + "] bridge openning");
						}
						bridge = new IosBridgeConnection(serialNumber, usbPort, originalHostName, hostPort, null);
					} else {
						// For a remote host the agent-targeted socket factory carries the real
						// host and port, while the connection itself is given the standard mux
						// endpoint port.
						int connectorPort = MuxEndpoint.DEFAULT_PORT;
						if (dbgPrint) {
							_log.debug(usbPort.name() + "[" + originalHostName + ":" + hostPort + "] bridge openning");
						}

						final SocketFactory socketFactory;
						socketFactory = new AgentTargetedSocketFactory(originalHostName, hostPort, secure);
						bridge = new IosBridgeConnection(serialNumber, usbPort, originalHostName, connectorPort, socketFactory);
					}
				} else {
					if (dbgPrint) {
						_log.debug(usbPort.name() + " bridge openning");
					}
					bridge = new IosBridgeConnection(serialNumber, usbPort, usbPort.getPort());
				}
				// The new bridge goes into both the per-device map and the registry list;
				// closeBridge removes it from both.
				bridgesByMuxDevice.put(usbPort, bridge);
				IosDeviceRegistry.getInstance().getBridges().add(bridge);
			}
			return bridge.getSocket();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public MuxConnection getBridge(Port usbPort) {
		lock.readLock().lock();
		try {
			return bridgesByMuxDevice.get(usbPort);
		} finally {
			lock.readLock().unlock();
		}
	}

	public void closeBridge(Port usbPort, String type) {
		// Only the type "usb" closes anything; any other value, including null, returns before the
		// lock is taken.
		if (!"usb".equals(type)) {
			return;
		}
		Log4jConfigurator.getLogger(getClass()).debug("close bridge " + usbPort.name() + " to " + serialNumber);
		lock.writeLock().lock();
		try {
			if (bridgesByMuxDevice.containsKey(usbPort)) {
				MuxConnection bridge = bridgesByMuxDevice.get(usbPort);
				bridge.close();
				bridgesByMuxDevice.remove(usbPort);
				IosDeviceRegistry.getInstance().getBridges().remove(bridge);
			}
		}finally {
			lock.writeLock().unlock();
		}
	}

	public int getDeviceId() {
		return deviceID;
	}

	public void setDeviceId(int deviceId) {
		this.deviceID = deviceId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * The copy keeps only the id, product id, serial and location. The connection type becomes
	 * empty, the host, bridges and connected state start fresh, and remote is false.
	 */
	public IosDevice copy() {
		return new IosDevice(deviceID, productId, serialNumber, locationId);
	}

	@Override
	public String toString() {
		return serialNumber;
	}

	public Boolean getConnected() {
		return this.connected;
	}

	public void setConnected(Boolean newValue) {
		this.connected = newValue;
	}

	/** A bridge whose device was reported disconnected. */
	public boolean isStale() {
		return Boolean.FALSE.equals(connected);
	}

	/**
	 * Closes every cached bridge under the write lock and empties the map; the matching entries in
	 * the registry's bridge list are left in place.
	 */
	public void close() {
		lock.writeLock().lock();
		try {
			for (MuxConnection b : bridgesByMuxDevice.values())
				b.close();
			bridgesByMuxDevice.clear();
		}finally {
			lock.writeLock().unlock();
		}
	}

	public boolean isLocalHost() {
	  return "127.0.0.1".equalsIgnoreCase(originalHostName) ||
              "localhost".equalsIgnoreCase(originalHostName);
  }


  @Override
	public Object clone() {
		return copy();
	}

}
