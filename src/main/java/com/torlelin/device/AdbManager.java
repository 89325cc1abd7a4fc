package com.torlelin.device;

import com.android.ddmlib.BridgeConfig;
import com.android.ddmlib.BridgesManager;
import com.torlelin.application.StudioConfig;
import com.torlelin.settings.ProductSettings;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.ProcessLocator;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.imagestudio.ProcessKiller;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ThreadWaits;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class AdbManager {
	static Logger _log = Logger.getLogger(AdbManager.class);
	/**
	 * Keyed by the address string given to getBridge2, not by the host and port the bridge
	 * actually uses, which differ for remote agents.
	 */
	private static HashMap<String, DeviceBridge> bridges = new HashMap<>();

	/**
	 * Single worker thread that runs the connect, disconnect and online tasks one at a time.
	 */
	static final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Set by getInstanceWithTimeout; the event tasks read it directly, so they depend on it having
	 * been set first.
	 */
	static AdbManager instance = null;

	/**
	 * While true, getBridge2 refuses to build a bridge for a local host.
	 */
	private boolean adbDisabled = false;

	private static DeviceConnectivityWatchDog adbMonitor = null;

	/**
	 * Registers for cloud server events, then replays the servers the cloud manager already knows
	 * on a separate thread, so construction does not wait for that replay.
	 */
	public AdbManager() {
		final BridgeAgentListener cloudListener = new BridgeAgentListener(this);
		CloudServerManager.getInstance().addListener(cloudListener);
		final Runnable r = new BridgeListenerRunnable(this, cloudListener);
		new Thread(r).start();
	}

	/**
	 * Returns WatchDevice when the detected category is WATCH and AndroidNativeDevice otherwise;
	 * the other two overloads make the same choice from a stored or cloud-reported category.
	 */
	public static BaseDevice2 createDeviceHandler(final AndroidDevice device) {
		if(DeviceUtils.detectDeviceCategory(device).equals(DeviceCategory.WATCH)) {
			return new WatchDevice(device);
		}
		
		return new AndroidNativeDevice(device);
	}

	public static BaseDevice2 createDeviceHandler(final DeviceInfo info) {

		// equals is called on the constant, so a null category picks AndroidNativeDevice.
		return DeviceCategory.WATCH.equals(info.getCategory()) ? new WatchDevice(info) : new AndroidNativeDevice(info);

	}

	public static BaseDevice2 createDeviceHandler(final CloudServerDeviceInfo cloudServerDeviceInfo) {
		return DeviceCategory.WATCH.equals(DeviceCategory.fromString(cloudServerDeviceInfo.getDeviceCategory()))
				? new WatchDevice(cloudServerDeviceInfo) : new AndroidNativeDevice(cloudServerDeviceInfo);

	}

	private String getHostPart(final String host){
		return host ==null?null:host.split(":")[0];
	}
	
	private String getPortPart(final String host){
		try {
			return host ==null?null:host.split(":")[1];
		}catch (Exception e) {
			_log.warn("can not get port from address " + host,e);
			final String defaultPort = String.valueOf(5037);
			_log.info("try default local port " + defaultPort);
			return defaultPort;
		}
	}
	
	
	/**
	 * Live view of the map's values, so it reflects later additions and removals.
	 */
	public static Collection<DeviceBridge> getBridges() {
		return bridges.values();
	}

	public void shutdownLocalBridge() {
		// The lookup in getLocalBridge runs before adbDisabled is set, so it does not throw; after
		// that, local lookups throw until enableLocalBridge.
		if(bridges.containsKey("127.0.0.1:5037")) {
			getLocalBridge().disconnectBridge(true);
			bridges.remove("127.0.0.1:5037");	
		}		
		adbDisabled = true;
		// Kills adb processes by image name even when no local bridge was cached.
		ProcessKiller.killAllTasks("adb.exe");
	}

	public void enableLocalBridge() {
		// Cleared before rebuilding, since getBridge2 throws for local hosts while the flag is
		// set.
		adbDisabled = false;
		getLocalBridge();
	}

	public static AdbManager getInstance() {
		// A timeout of -1 starts the init thread without joining it.
		return getInstanceWithTimeout(-1);
	}

	public static AdbManager getInstanceWithTimeout(long timeoutMillis) {
		// Setup runs only while instance is null; later calls return the existing instance
		// whatever the timeout.
		if (instance == null) {
			String adbPath = ProjectManager.getInstance().getCurrentProject().getAdbPath();
			try{
				// Any error while locating or killing the running adb is swallowed so startup
				// continues.
				final String runningAdbPath = ProcessLocator.getInstance().getProcessLocation("adb");
				// A running adb at a different path from the project's is killed unless the
				// adb.local setting is the string "true"; a null project path with any running adb
				// also leads to the kill.
				if(runningAdbPath!=null && !runningAdbPath.equals(adbPath) && !"true".equals(ProductSettings.getInstance().getSetting("adb.local"))) {
					ProcessKiller.killAllTasks("adb.exe");
				}
				_log.debug(runningAdbPath);
			}catch (Throwable e) {				
			}
			// Assigned before the init thread starts, because AdbInitThread reads instance
			// directly.
			instance = new AdbManager();
			if (StudioConfig.autoUpdate) {
				// The listener carries the local address, so device events from this bridge report
				// that address.
				BridgesManager.getInstance().getBridge("127.0.0.1", 5037).addDeviceChangeListener(new BridgeDeviceListener("127.0.0.1:5037"));
				final Thread adbInit = new AdbInitThread("Init ADB Bridge");
				adbInit.start();
				// Only a positive timeout makes the caller wait for the local bridge, and at most
				// that long; the thread keeps running after the wait ends.
				if(timeoutMillis>0){
					try {
						adbInit.join(timeoutMillis);
					} catch (InterruptedException e) {
						_log.error(e);
					}
				}

				adbMonitor = new DeviceConnectivityWatchDog();
				adbMonitor.start();
				try {
					// Fixed two-second pause on first creation whenever autoUpdate is set.
					Thread.sleep(2000);
				} catch (InterruptedException ignore) {}
			}
		}

		return instance;
	}

	/**
	 * Called for Android devices removed from a cloud agent: drops the bridge listener for the
	 * serial, closes the matching device and marks it Unreserved, then may tear down the agent's
	 * bridge.
	 */
	public void onDeviceDisconnected(final DeviceInfo deviceInfo) {
		final List<Device> devices = DeviceManager.getInstance().getDevices();
		Device disconnectedDevice = null;
		// getBridge2 rebuilds the bridge if it is not connected, which can block through the
		// connect and device-list waits.
		getBridge2(deviceInfo.getRemoteAgent()).removeDeviceListener(deviceInfo.getSerialNumber());
		for (final Device device : devices) {
			if (!device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}
			final String serialNum = device.getDeviceInfo().getSerialNumber();
			// A match needs both the serial and the device type; the first match wins.
			if (deviceInfo.getSerialNumber().equals(serialNum) && deviceInfo.getDeviceType().equals(device.getDeviceInfo().getDeviceType())) {
				disconnectedDevice = device;
				break;
			}
		}
		if (disconnectedDevice != null) {
			disconnectedDevice.close();
			disconnectedDevice.setDeviceStatus(DeviceStatus.Unreserved);
		}

		// Runs whether or not a device matched.
		disconnectUnusedBridge(deviceInfo);
	}

	public static void disconnectUnusedBridge(final DeviceInfo disconnectedDevice) {
		// Stays true unless some remote DeviceController is Open or Ready; with no devices at all,
		// the bridge is torn down.
		boolean disconnect = true;
		List<Device> devices = DeviceManager.getInstance().getDevices();
		for (Device device : devices) {
			if (device instanceof DeviceController) {
				DeviceController cur = (DeviceController) device;
				if (cur.getDeviceInfo().isRemote()) {
					final DeviceStatus status = cur.getStatus();
					if (status == DeviceStatus.Open || status == DeviceStatus.Ready) {
						disconnect = false;
						break;
					}
				}
			}
		}
		
		if(disconnect) {
			// The key is the agent address, the same string onDeviceDisconnected passes to
			// getBridge2 as the map key.
			String key = disconnectedDevice.getRemoteAgent();

			if (bridges.containsKey(key)) {
				// Removed from the map first so a later getBridge2 builds a fresh bridge instead
				// of returning this one.
				DeviceBridge bridge = bridges.remove(key);
				_log.debug("disconnect from bridge: " + key);

				bridge.disconnectBridge(false);

				bridge.terminate();
			}
		}
	}

	/**
	 * A remote Android device that reappears is marked ignored and moves to Open when isWindowVisible is
	 * true, or to Ready otherwise. A bridge failure is only logged.
	 */
	protected void onDeviceConnected(final DeviceInfo deviceInfo) {
		final List<Device> devices = DeviceManager.getInstance().getDevices();
		Device connectedDevice = null;
		try {
			getBridge2(deviceInfo.getRemoteAgent()).addDeviceListener(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failed to init bridge for device " + deviceInfo.getSerialNumber(), e);
		}
		// Only remote Android devices with the same serial and type qualify; local devices are
		// skipped here, unlike in onDeviceDisconnected.
		for (final Device device : devices) {
			if (!device.getDeviceInfo().isRemote()) {
				continue;
			}
			
			if (!device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}
			
			final String serialNum = device.getDeviceInfo().getSerialNumber();
			if (deviceInfo.getSerialNumber().equals(serialNum) && deviceInfo.getDeviceType().equals(device.getDeviceInfo().getDeviceType())) {
				connectedDevice = device;
				break;
			}
		}
		if (connectedDevice != null) {
			connectedDevice.getDeviceInfo().setIgnored(true);
			if (connectedDevice.isWindowVisible()) {
				connectedDevice.setDeviceStatus(DeviceStatus.Open);
			} else {
				connectedDevice.setDeviceStatus(DeviceStatus.Ready);
			}
		}
	}

	protected void notifyDeviceConnected(final AndroidDevice device, String host) {
		// Fans the event out to every Android listener DeviceManager holds, with the bridge
		// address the event came from.
		List<com.torlelin.device.android.DeviceListener> listeners = DeviceManager.getInstance().getAndroidListeners();
		for (com.torlelin.device.android.DeviceListener listener : listeners) {
			listener.deviceConnected(device, host);
		}
	}

	protected void notifyDeviceDisconnected(AndroidDevice device) {
		// Same fan-out for removals, without an address.
		List<com.torlelin.device.android.DeviceListener> listeners = DeviceManager.getInstance().getAndroidListeners();
		for (com.torlelin.device.android.DeviceListener listener : listeners) {
			listener.deviceDisconnected(device);
		}
	}

	public DeviceBridge getLocalBridge() {
		return getBridge2(DeviceBridge.getBridgeAddress("127.0.0.1", 5037));
	}
	
	/**
	 * Returns the cached bridge while it is connected. Otherwise it builds a new one and replaces
	 * the map entry. Agents at version 10.40 or later get an AgentDeviceBridge with no device-list
	 * wait.
	 */
	public synchronized DeviceBridge getBridge2(final String bridgeAddress) { 

		final String host = getHostPart(bridgeAddress);
		
		final boolean isLocal = DeviceManager.isLocalHost(host);

		// Agents are looked up by the full address, ignoring case.
		final AgentConnection remoteAgent = isLocal?null:AgentRegistry.getInstance().findAgentIgnoreCase(bridgeAddress);
		
		DeviceBridge bridge = bridges.get(bridgeAddress);
		// A cached but disconnected bridge is not closed here; it is replaced in the map below.
		if (bridge != null && bridge.isConnected()) {
			return bridges.get(bridgeAddress);
		}

		_log.debug("create new adb bridge: " + bridgeAddress);

		// Checked before any bridge is built, so a disabled local bridge is not recreated.
		if (adbDisabled && isLocal) {
			throw new InternalException(null, "Local Android bridge is disable", InternalException.STOP_BY_USER);
		}

		if(remoteAgent!=null && BaseDevice2.getAgentVersion(remoteAgent)>=10.40){	 		
			// Uses the agent's own remote address, port and secured flag rather than the port in
			// bridgeAddress.
			AgentDeviceBridge remoteBridge = new AgentDeviceBridge(remoteAgent.getRemoteAddress(), remoteAgent.getRemotePort(), remoteAgent.isSecured());
			bridges.put(bridgeAddress, remoteBridge);
			return remoteBridge; 	
		} 
		  
		String location = ProjectManager.getInstance().getCurrentProject().getAdbPath();
		
		// A null project path becomes an empty path, which fails the exists check below and leads
		// to a bridge with no adb executable.
		File l = new File(location == null?"":location);

		if (adbDisabled && isLocal) {
			throw new com.torlelin.image.agent.InternalException(null, "Local Android bridge is disable",
					com.torlelin.image.agent.InternalException.STOP_BY_USER);
		}
		// Parsed from the address, with "5037" when it has no port; for a remote host it is
		// replaced by the agent's port below.
		int port = Integer.parseInt(getPortPart(bridgeAddress));
		
		if(!isLocal){
			// A remote address with no registered agent cannot be bridged and fails here.
			if(remoteAgent == null){
				_log.error("Failed to find agent for the host: " + bridgeAddress);
				throw new RuntimeException("Failed to initiate the connection to cloud server.");
			}
			// Agents above version 7 serve adb on their remote port; older ones report a separate
			// Android port through their service.
			if(remoteAgent.isVersionAbove7()){
				port =remoteAgent.getRemotePort();
			}else{
				port = remoteAgent.getService().getAndroidPort();
			}
			
			_log.info("Android port that will be used: " + port);
		}
		
		// Bridge configuration for the real host and port; an init failure is only logged, so the
		// bridge object is still built.
		final BridgeConfig bridge2 = BridgesManager.getInstance().getBridge(host, port);
		
		try{
			_log.debug("init adb bridge configuration");
			bridge2.init(false);
		}catch (Exception e) {
			_log.warn("Exception during bridge init", e);
		}
		// The listener carries bridgeAddress rather than host:port, so events name the same
		// address callers use as the map key.
		bridge2.addDeviceChangeListener(new BridgeDeviceListener(bridgeAddress));
		
		LocalDeviceBridge adbBridge = null;

		// Only a local host with an existing file whose name starts with adb in any case gets the
		// executable, e.g. ADB.exe qualifies and a missing file does not.
		if (isLocal && l.exists() && l.getName().toLowerCase().startsWith("adb")) {
			_log.debug("Create local bridge " + l.getAbsolutePath());
			adbBridge = new LocalDeviceBridge(l, true, host, port);
		} else {			
			_log.debug("Create remote bridge " + DeviceBridge.getBridgeAddress(host, port));
			adbBridge = new LocalDeviceBridge(null, false, host, port);
		}
					
		// Stored before the waits, so the loops below read the new entry.
		bridges.put(bridgeAddress, adbBridge);
		_log.debug("Create bridge");
		// Up to four 500 ms waits, about two seconds, for the connection; the loop stops early
		// once connected.
		for (int i = 0; i < 4 && !bridges.get(bridgeAddress).isConnected(); i++) {
			ThreadWaits.sleep(500L);
		}
		_log.debug("Wait for device list");
		// Then up to 7 s for a local host or 20 s for a remote one for the first device list; the
		// bridge is returned even if both waits run out.
		waitForDeviceList(bridges.get(bridgeAddress), isLocal ? 7000 : 20000);
		_log.debug("Init bridge connect: " + bridges.get(bridgeAddress).isConnected());
		return bridges.get(bridgeAddress);
	}

	/**
	 * Polls every 100 ms and returns false once more than the timeout has passed, e.g. 7000 ms
	 * gives about 70 polls; interrupts are ignored, so the wait is not cut short.
	 */
	private boolean waitForDeviceList(final DeviceBridge bridge, long timeOutMillisecond) {
		long startTime = System.currentTimeMillis();
		_log.debug(bridge.getHost() + ": Wait for device list, timeout: " + timeOutMillisecond);
		while (!bridge.hasInitialDeviceList()) {
			try {
				Thread.sleep(100); 
			} catch (InterruptedException ignore) {}// wait 100ms
			if(System.currentTimeMillis() - startTime > timeOutMillisecond) {
				_log.debug(bridge.getHost() + ": Wait for device list end on timeout");
				return false;
			}
		}
		
		_log.debug(bridge.getHost() + ": Wait for device list done");
		return true;
	}

	public Map<String, AndroidDevice> getAvailableDevices() {
		return getDevices("127.0.0.1:5037");
	}

	/**
	 * Builds a fresh serial-to-device map from the bridge's current list; devices sharing a serial
	 * keep only the last. It may block while getBridge2 builds a bridge.
	 */
	public Map<String, AndroidDevice> getDevices(final String host) {
		long tsStart = System.currentTimeMillis();
		_log.debug("Update available devices");
		DeviceBridge bridge = getBridge2(host);
		HashMap<String, AndroidDevice> availableDevices = new HashMap<>();

		for (final AndroidDevice androidDevice : bridge.getDevices()) {
			availableDevices.put(androidDevice.getSerialNumber(), androidDevice);
			_log.debug("Device was found: " + androidDevice.getSerialNumber());
		}
		_log.debug("Get devices time: " + (System.currentTimeMillis() - tsStart));
		return availableDevices;
	}

	public boolean connect(String host) {		
		// Exceptions from getBridge2, such as for a disabled local bridge or an unknown agent,
		// propagate to the caller.
		getBridge2(host);
		// True only when a bridge stored under exactly this address is connected afterwards.
		if(bridges.get(host) == null || !bridges.get(host).isConnected())
			return false;
		
		return true;
	}
	
	public synchronized AndroidDevice findDevice(final String deviceId, final String host) {
		// Lets configured hub port forwarding run first; it does nothing within a second of the
		// last run.
		getInstance().forwardAdbPorts(-1);
		Map<String, AndroidDevice> devices = getDevices(host);
		// Only the literal id "adb:.*", in any case, means any device and returns the first in map
		// order, or null when there are none; the id is not used as a pattern.
		if (deviceId.equalsIgnoreCase("adb:.*")) {
			if (devices.size() > 0) {
				return devices.values().iterator().next();
			}
			return null;
		} else {
			// Otherwise the first four characters are dropped without checking them, e.g.
			// "adb:ABC123" looks up "ABC123"; an id shorter than four characters throws.
			return devices.get(deviceId.substring("adb:".length()));
		}
	}
	
	public void connectLocalBridge() {

		connect("127.0.0.1:5037");
	}

	public boolean isLocalBridgeDisabled() {
		return adbDisabled;
	}

	/**
	 * Time of the last forwarding run, shared by all callers for the one-second throttle.
	 */
	private static long lastPortForwardTime = -1;
	/**
	 * A positive port argument to forwardAdbPorts replaces it for later calls as well.
	 */
	private static int adbHubPort = 4443;
	private static final Lock portForwardLock = new ReentrantLock();

	public int getAdbHubPort() {
		return adbHubPort;
	}

	public void forwardAdbPorts(int port) {

		// Nothing happens unless manual ADB port forwarding is enabled in the app configuration.
		if (!AppConfiguration.getInstance().getBoolean(ProjectProperty.MANUAL_EXECUTE_ADB_PORT_FORWARD)) {
			return;
		}

		// Quick check outside the lock, repeated under the lock because another thread may have
		// run in between.
		if (System.currentTimeMillis() - lastPortForwardTime < 1000) {
			return;
		}

		try {
			portForwardLock.lock();

			if (System.currentTimeMillis() - lastPortForwardTime < 1000) {
				return;
			}

			// Stamped before the commands run, so a failed or empty run still blocks retries for a
			// second.
			lastPortForwardTime = System.currentTimeMillis();
			if (port > 0) {
				adbHubPort = port;
			}

			String adbPath = AppConfiguration.getInstance().getAdbPath();
			// Commands run in the directory that holds the adb executable.
			File executeDir = new File(adbPath).getParentFile();
			// Only devices in state device whose serial does not start with localhost are
			// returned.
			ArrayList<String> devices = AdbManager.getInstance().getOnlineSerials();
			if (devices == null || devices.isEmpty()) {
				return;
			}

			for (String serialNumber : devices) {

				// For each device the same host port, e.g. 4443, is forwarded to the device's
				// /adb-hub abstract socket; after a 200 ms pause adb connects to that port. Each
				// command has a 5000 ms limit.
				final String[] cmd1 = new String[]{
						adbPath, "-s", serialNumber, "forward", "tcp:" + (adbHubPort), "localabstract:/adb-hub"};

				InstrumentationUtils.executeCommand(executeDir, 5000, cmd1);
				ThreadWaits.sleep(200L);

				final String[] cmd2 = new String[]{
						adbPath, "connect", "localhost:" + (adbHubPort)};

				InstrumentationUtils.executeCommand(executeDir, 5000, cmd2);
			}

		} catch (IOException e) {
			_log.warn("adb port forward failed ", e);
		} finally {
			// Released in finally, which also covers the early returns inside the try.
			portForwardLock.unlock();
		}
	}

	/**
	 * Parses adb devices output into a serial-to-state map; returns null after killing the adb
	 * server when the output shows the daemon cannot be reached.
	 */
	protected HashMap<String, String> listAdbDevices() throws IOException {
		HashMap<String, String> result = new HashMap<>();
		Process process = null;

		// On macOS the command starts through ProcessBuilder in the current working directory;
		// elsewhere it starts through Runtime.exec.
		if (Platform2.isOsx()) {
			ProcessBuilder builder = new ProcessBuilder(AppConfiguration.getInstance().getAdbPath(), "devices").directory(null);
			process = builder.start();
		} else {
			process = Runtime.getRuntime().exec(new String[] {AppConfiguration.getInstance().getAdbPath(), "devices"});
		}
		final InputStream stream = process.getInputStream();
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			if (line.toLowerCase().contains("adb server didn't ack") || line.toLowerCase().contains("cannot connect to daemon")) {
				DeviceConnectivityWatchDog.killAdbServer();
				return null;
			}
			// Only tab-separated lines count, so the header line is skipped; e.g. "ABC123\tdevice"
			// maps getDeviceSerialNumber("ABC123") to "device".
			if (line.split("\t").length > 1) {
				result.put(DeviceConnectivityWatchDog.getDeviceSerialNumber(line.split("\t")[0]), line.split("\t")[1]);
			}
		}
		return result;
	}

	/**
	 * An IOException or an unreachable daemon yields an empty list rather than null.
	 */
	private ArrayList<String> getOnlineSerials() {
		ArrayList<String> serials = new ArrayList<>();

		HashMap<String, String> devices = null;
		try {
			devices = listAdbDevices();
		} catch (IOException e) {
			e.printStackTrace();  
		}

		if (devices == null) {
			return serials;
		}

		for (Map.Entry<String, String> entry : devices.entrySet()) {
			String serial = entry.getKey();
			String state = entry.getValue();

			// Skips unauthorized, offline and every other state besides device.
			if (!state.equals("device")) {
				continue;
			}

			// Skips serials beginning with localhost, in any case.
			if (serial.toLowerCase().startsWith("localhost")) {
				continue;
			}
			serials.add(serial);
		}
		return serials;
	}

}
