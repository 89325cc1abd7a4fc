/*
 * DeviceInfo holds a device's identity, platform and remote-agent address, fills still-empty
 * fields from "alias.<name>.*" configuration properties when a name is set, writes them back in
 * save and clears them in remove. toString and labelFor turn the device type into a prefixed
 * label. updateFromCloudCandidates and updateFromCloudInfo pick the remote agent "host:port" from
 * cloud server data: by membership in a candidate set, by matching the current agent, or by
 * probing the public and internal addresses in parallel. Probe outcomes are kept in two static
 * sets shared by every instance, and each recorded outcome is consumed by the next lookup of that
 * address.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class DeviceInfo extends BaseDevice {
	/**
	 * Set from the alias ".open" property only when that property exists, otherwise left as it
	 * was; save writes it on every call.
	 */
	private boolean open = false;
	/**
	 * Read only by getAddress for WP8 emulators, where an empty string counts the same as null.
	 */
	private String overrideAddress = null;
	private DeviceCategory category = DeviceCategory.UNKNOWN;
	/**
	 * Loaded in setName together with the remote agent address, and saved only when that address
	 * is non-null.
	 */
	private boolean agentSecured = false;
	// the screen statistics the screen readers report, and the other address of a Windows Phone emulator
	private long frameCount;
	private long bandwidth;
	private long lastStatsTime;
	private String otherIp;
	private String version;
	
	private static final Logger log = Logger.getLogger(DeviceInfo.class);
	
	/**
	 * The serial number also serves as the owner id, and the null name skips every alias lookup in
	 * setName.
	 */
	public DeviceInfo(String sn, String platform) {
		this(null, sn, parsePlatform(platform),DeviceCategory.UNKNOWN, sn);
	}
	
	public DeviceInfo(String name, String sn, String platform) {
		this(name, sn, parsePlatform(platform),DeviceCategory.UNKNOWN, sn);
	}
	
	public DeviceInfo(String name, String sn, DeviceType platform) {
		this(name, sn, platform, DeviceCategory.UNKNOWN, sn);
	}
	
	/**
	 * The serial number is set before setName, so a non-null sn passed here wins over the alias
	 * ".sn" property; a null sn lets setName fill it from configuration.
	 */
	public DeviceInfo(String name, String sn, DeviceType deviceType,
			DeviceCategory category, String ownerId) {
		
		this.setSerialNumber(sn);
		this.setPlatform(deviceType);
		this.setName(name);		
		setCategory(category);
		setDeviceSerialNumber(ownerId);
	}
	
	public DeviceCategory getCategory() {
		return category;
	}
	
	public void setCategory(DeviceCategory category) {
		this.category = category;
	}

	/**
	 * Matching is exact and case-sensitive, so "android" or a null platform both give UNKNOWN.
	 */
	private static DeviceType parsePlatform(String platform) {
		if ( platform == null ) {
			return DeviceType.UNKNOWN;
		} else {
			switch(platform) {
				case "Android":
					return DeviceType.ANDROID;
				case "iOS":
					return DeviceType.IOS;
				case "Windows Phone":
					return DeviceType.WP8;
				default:
					return DeviceType.UNKNOWN;
			}
		}
	}

	public String getRemoteAgent() {
		return address;
	}
	
	/**
	 * Each lookup fills a field only while it is still null, so values set earlier win; for name
	 * "lab1" the host comes from "alias.lab1.host". A missing ".agentsecured" property parses as
	 * false, and a missing ".is_emulator" gives false rather than null.
	 */
	public void setName(String name) {
		this.name = name;
		if (name != null) {
			if (serialNumber == null) {
				serialNumber = AppConfiguration.getInstance().getProperty("alias." + name + ".sn");
			}
			if (host == null) {
				host = AppConfiguration.getInstance().getProperty("alias." + name + ".host");
			}
			if (address == null) {
				address = AppConfiguration.getInstance().getProperty("alias." + name + ".remoteagent");
				agentSecured = Boolean.parseBoolean(AppConfiguration.getInstance().getProperty("alias." + name + ".agentsecured"));
			}
			// A missing ".type" property leaves the iOS model null; otherwise IosDeviceModel.find
			// resolves it.
			if(iosDevice == null){
				String type = AppConfiguration.getInstance().getProperty("alias." + name + ".type");
				if(type != null){
					iosDevice = IosDeviceModel.find(type);					
				} 
			}		
			if (wpIdentifier == null) {
				wpIdentifier = AppConfiguration.getInstance().getProperty("alias." + name + ".wp_identifier");
			}	
			if (emulator == null) {
				String value = AppConfiguration.getInstance().getProperty("alias." + name + ".is_emulator");
				emulator = (value != null) && value.equalsIgnoreCase("true");
			} 
			if (AppConfiguration.getInstance().getProperty("alias." + name + ".open") != null) {
				open = Boolean.parseBoolean(AppConfiguration.getInstance().getProperty("alias." + name + ".open"));
			}
		}
	}
	
	public void setWpIdentifier(String identifier) {
		this.wpIdentifier = identifier;
	}
	
	@Override
	public void setSerialNumber(String sn) {
		this.serialNumber = sn;
	}

	public boolean isOpen() {
		return open;
	}

	public void setPlatform(DeviceType platform) {
		this.deviceType = platform;
	}
	
	public boolean isAgentSecured() {		
		return agentSecured;
	}
	
	public void setAgentSecured(boolean agentSecured) {
		this.agentSecured = agentSecured;
	}

	public DeviceInfo withHost(String host) {
		this.host = host;
		return this;
	}

	/**
	 * ANDROID, BB and WP8 labels use getName(); iOS types use the name field, and when it is null
	 * they fall back to host plus iOS model, e.g. "ios:<host>:<model>". A null type gives null.
	 */
	@Override
	public String toString() {
		if (deviceType == null) {
			return null;
		}
		
		switch(deviceType) {
			case ANDROID:
				return "adb:" + getName();
			case BB:
				return "bb:" + getName();
			case WP8:
				return "wp:" + getName();
			case IOS:
				if (name != null) {
					return "ios:" + name;
				}
				return "ios:" + host + ":" + getIosDevice();
			case IOS_APP:
				if (name != null) {
					return "ios_app:" + name;
				}
				return "ios_app:" + host + ":" + getIosDevice();
			case VNC:
				return "vnc:" + host;
			case UNKNOWN:
				return "unknown";
			case WINDOWS:
				return "windows";
			default:
				return null;
		}
	}
	
	/**
	 * Same mapping as toString, but with the given name; host and iOS model still come from this
	 * device, so ANDROID with "x" gives "adb:x".
	 */
	public String labelFor(String name) {
		if (deviceType == null) {
			return null;
		}
		
		switch(deviceType) {
			case ANDROID:
				return "adb:" + name;
			case BB:
				return "bb:" + name;
			case WP8:
				return "wp:" + name;
			case IOS:
				if (name != null) {
					return "ios:" + name;
				}
				return "ios:" + host + ":" + getIosDevice();
			case IOS_APP:
				if (name != null) {
					return "ios_app:" + name;
				}
				return "ios_app:" + host + ":" + getIosDevice();
			case VNC:
				return "vnc:" + host;
			case UNKNOWN:
				return "unknown";
			case WINDOWS:
				return "windows";
			default:
				return null;
		}
	}

	protected void setRemoteAgent(String remoteAgent) {
		this.address = remoteAgent;
	}

	public void setIgnored(boolean ignored) {
		this.reserved = ignored;
	}

	public DeviceInfo withType(IosDeviceModel model) {
		this.iosDevice = model;
		return this;
	}

	/**
	 * Returns without writing whenever the emulator flag is true, whatever the platform. Otherwise
	 * only non-null fields are written, CATEGORY only for Android, and ".open" on every call.
	 */
	public void save() {
		if (emulator) {
			log.debug("iOS simulator info - not saved to disk.");
			return;
		}

		// The name field is refreshed from getName() before it is used to build every key below.
		name = getName();
		if (serialNumber != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".sn", serialNumber);
		}
		if (host != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".host", host);
		}
		if (iosDevice != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".type", iosDevice.name());
		}
		if (address != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".remoteagent", address);
			AppConfiguration.getInstance().setProperty("alias." + name + ".agentsecured", Boolean.toString(agentSecured));
		}
		if (wpIdentifier != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".wp_identifier", wpIdentifier);
		}
		if (emulator != null) {
			AppConfiguration.getInstance().setProperty("alias." + name + ".is_emulator", emulator.toString());
		}
		if(category!= null && deviceType.equals(DeviceType.ANDROID)){
			AppConfiguration.getInstance().setProperty("alias." + name + ".CATEGORY",category.toString());
		}
		AppConfiguration.getInstance().setProperty("alias." + name + ".open", Boolean.toString(open));
	}

	/**
	 * Uses the name field as it stands, without calling getName(), to build the keys it sets to
	 * null.
	 */
	public void remove() {
		AppConfiguration.getInstance().setProperty("alias." + name + ".sn", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".host", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".type", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".remoteagent", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".wp_identifier", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".is_emulator", null);
		AppConfiguration.getInstance().setProperty("alias." + name + ".open", null);
	}

	public DeviceInfo withEmulator(boolean emulator) {
		this.emulator = emulator;
		return this;
	}

	/**
	 * Devices other than WP8 emulators return getHost(). A WP8 emulator returns the non-empty
	 * override, else the local host address, else a fixed fallback address when the local host
	 * cannot be resolved.
	 */
	public String getAddress() {
		if (!isEmulator() || (deviceType != DeviceType.WP8)) {
			// only WP8 emulators use the override or local address
			return getHost();
		}
		try {
			return (overrideAddress != null) && !overrideAddress.isEmpty() ? overrideAddress : InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "169.254.80.80";
		}
	}

	public void setOverrideAddress(String address) {
		this.overrideAddress = address;
	}

	/**
	 * A Windows Phone emulator is reached at its switch address.
	 */
	public void setSwitchIp(String ip) {
		setOverrideAddress(ip);
	}

	public void setOtherIp(String ip) {
		this.otherIp = ip;
	}

	public void setFrameCount(long frameCount) {
		this.frameCount = frameCount;
	}

	public void setBandwidth(long kbPerSecond) {
		this.bandwidth = kbPerSecond;
	}

	public void setLastStatsTime(long time) {
		this.lastStatsTime = time;
	}

	/** The OS version the device reports. */
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public int hashCode() {
		String serial = getSerialNumber();
		
		if (serial != null) {
			return serial.hashCode();
		} else {			
			String msg = "Cannot calculate hashCode for DeviceInfo while serial number is not set";
			Logger.getLogger(getClass()).error(msg);
			throw new InternalException(null, msg, InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Update device information based on the given cloud server information.
	 * 
	 * If the agent address or the internal agent address is one of the candidates,
	 * it is used as the remote agent; otherwise falls back to updateFromCloudInfo.
	 * 
	 * @param info cloud server device information
	 * @param candidates list of possible candidates
	 */
	public void updateFromCloudCandidates(CloudServerDeviceInfo info, Set<String> candidates) {		
		String address = null;
		int port = -1;
		
		String host = info.getAgentHost();
		// This parse sits outside any try, so a port that cannot be parsed propagates to the
		// caller.
		int agentPort = Integer.valueOf(info.getAgentPort());
		
		String internalHost = null;
		int internalPort = -1;
		// If the getter throws, internalHost stays null, and the second candidate becomes
		// "null:<port>".
		try {
			internalHost = info.getAgentInternalHost();
		} catch(Exception e) {
			// not provided by client
		}
		try {
			if (info.getAgentInternalPort() == null) {
				// not provided by client
				internalPort = agentPort;
			} else {
				internalPort = Integer.valueOf(info.getAgentInternalPort());
			}
		} catch(Exception e) {
			// not provided by client
			internalPort = agentPort;
		}
		
		String addr1 = host + ":" + agentPort;
		String addr2 = internalHost + ":" + internalPort;
		
		// The public address is checked first; in either match the secured flag is copied from the
		// cloud info.
		if (candidates.contains(addr1)) {
			setRemoteAgent(addr1);
			setAgentSecured(info.isSecured());
		} else if (candidates.contains(addr2)) {
			setRemoteAgent(addr2);
			setAgentSecured(info.isSecured());
		} else {
			updateFromCloudInfo(info);
		}
	}
	
	/**
	 * Update device information based on the given cloud server information.
	 * 
	 * The resulting object may have different IP address than the one
	 * provided, determined by whether the host is reachable.
	 * 
	 * @param info cloud server device information
	 */
	public void updateFromCloudInfo(CloudServerDeviceInfo info) {		
		String address = null;
		int port = -1;
		
		String host = info.getAgentHost();
		int agentPort = Integer.valueOf(info.getAgentPort());
		
		String internalHost = null;
		int internalPort = -1;
		try {
			internalHost = info.getAgentInternalHost();
		} catch(Exception e) {
			// not provided by client
		}
		try {
			// The reflection check means that when CloudServerDeviceInfo declares no
			// agentInternalPort field, the getter is never called and the public port is used. If
			// the getter or parse throws, the outer catch leaves internalPort at -1.
			Class<CloudServerDeviceInfo> clazz = CloudServerDeviceInfo.class;
			try {
				clazz.getDeclaredField("agentInternalPort");
				if (info.getAgentInternalPort() == null) {
					// not provided by client
					internalPort = agentPort;
				} else {
					internalPort = Integer.valueOf(info.getAgentInternalPort());
				}
			} catch (NoSuchFieldException e) { // client class has no agentInternalPort
				internalPort = agentPort;
			}
		} catch(Exception e) {
			// not provided by client
		}
		// stop processing if agent already known
		if (matchesCurrentAddress(host, agentPort, internalHost, internalPort, info)) return;
		try {
			// Identical public and internal addresses need no probing. A null host throws here and
			// lands in the catch, which falls back to the public address.
			if (host.equals(internalHost) && (internalPort == agentPort)) {
				setRemoteAgent(internalHost + ":" + internalPort);
			} else {
				// pick the address whose agent is reachable
				Object[] hostAndPort = resolveReachableAddress(host, agentPort, internalHost, internalPort);
			setRemoteAgent(hostAndPort[0] + ":" + hostAndPort[1]);
			}
		} catch(Exception e) {
			// Any failure, including both probes failing or timing out, sets the public address
			// from the info without checking it.
			setRemoteAgent(info.getAgentHost() + ":" + info.getAgentPort());
		}
		setAgentSecured(info.isSecured());
	}

	/**
	 * Returns false when there is no current agent or when any call throws, so the caller then
	 * goes on to choose an address.
	 */
	private boolean matchesCurrentAddress(String host, int agentPort, String internalHost,
			int internalPort, CloudServerDeviceInfo info) {
		try {
			String currentAgent = getRemoteAgent();
			if ((currentAgent != null) && (currentAgent.equals(host + ":" + agentPort) || currentAgent.equals(internalHost + ":" + internalPort))) {
				setAgentSecured(info.isSecured());
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Entries are "host:port" strings, as built by markReachable and markUnreachable. An entry is
	 * removed when it is looked up, so a recorded status is used by one later call at most and the
	 * address is probed again after that.
	 */
	private static Set<String> reachableAddresses = new CopyOnWriteArraySet<String>();
	/**
	 * Both sets are static and shared by every instance; CopyOnWriteArraySet lets concurrent
	 * callers add and remove entries without extra locking.
	 */
	private static Set<String> unreachableAddresses = new CopyOnWriteArraySet<String>();
	/**
	 * Returns {host, port} for the chosen address. A single non-null host is returned without
	 * probing, and recorded successes are tried public first. Otherwise a PortProbe task runs for
	 * each address not recorded as unreachable, and the first true result wins.
	 */
	private static Object[] resolveReachableAddress(String host, int port, String internalHost, int internalPort) throws InterruptedException {
		if ((host == null) && (internalHost == null)) {
			throw new InternalException(null, "both hosts are null", InternalException.INTERNAL_ERROR);
		}
		if (internalHost == null) {
			return new Object[]{host, port};
		}
		if (host == null) {
			return new Object[]{internalHost, internalPort};
		}
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Object[] addr1 = new Object[]{host, port};
		Object[] addr2 = new Object[]{internalHost, internalPort};
		// isReachable removes the entry, so a recorded success is used by this call only.
		if (isReachable(addr1)) return addr1;
		if (isReachable(addr2)) return addr2;
		Future<Boolean> future1 = null;
		// An address marked unreachable is skipped once and probed again in the call after that.
		// When both addresses are marked unreachable, the loop does not run and the method throws
		// at once.
		if (!isUnreachable(addr1)) {
			 future1 = pool.submit(new PortProbe(new InetSocketAddress(host, port)));
		}
		Future<Boolean> future2 = null;
		if (!isUnreachable(addr2)) {
			future2 = pool.submit(new PortProbe(new InetSocketAddress(internalHost, internalPort)));
		}
		try {
			long start = System.currentTimeMillis();
			boolean resolved1 = future1 == null, resolved2 = future2 == null;
			// Polling stops once both probes are resolved or after 30 seconds. shutdown in the
			// finally block accepts no new tasks, but it does not wait for a probe that is still
			// running.
			while (!(resolved1 && resolved2) && (System.currentTimeMillis() - start <= 30*1000)) {
				if (future1 != null && future1.isDone()) {
					// isDone is true, so get does not block. If the probe threw, get rethrows, the
					// address stays unresolved, and the loop keeps checking it until the time
					// limit.
					try {
						if (future1.get()) {
							markReachable(addr1);
							return addr1;
						}
						// Recording a false result makes the next call skip probing this address
						// once. For example, public false and internal true returns the internal
						// address and marks the public one unreachable.
						markUnreachable(addr1);
						resolved1 = true;
					} catch (Exception e) {
						// ignore
					}
				}
				if (future2 != null && future2.isDone()) {
					try {
						if (future2.get()) {
							markReachable(addr2);
							return addr2;
						}
						markUnreachable(addr2);
						resolved2 = true;
					} catch (Exception e) {
						// ignore						
					}
				}
				// An interrupt during this sleep propagates to the caller, and the finally block
				// still shuts the pool down.
				Thread.sleep(50);
			}
		} finally {
			pool.shutdown();
		}
		// Reached on timeout, when both probes returned false, or when both addresses were skipped
		// as unreachable.
		throw new InternalException(null, "both hosts are not responding", InternalException.INTERNAL_ERROR);
	}
	
	private static void markReachable(Object[] adr) {
		reachableAddresses.add(adr[0] + ":" + adr[1]);
	}
	
	private static void markUnreachable(Object[] adr) {
		unreachableAddresses.add(adr[0] + ":" + adr[1]);
	}
	
	/**
	 * Returns true only when the key was present, and removes it in the same step.
	 */
	private static boolean isReachable(Object[] adr) {
		return reachableAddresses.remove(adr[0] + ":" + adr[1]);
	}
	
	private static boolean isUnreachable(Object[] adr) {
		return unreachableAddresses.remove(adr[0] + ":" + adr[1]);
	}
}
