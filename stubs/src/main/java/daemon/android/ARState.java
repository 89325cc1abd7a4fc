// Stand-in for the remote-debug daemon library (package daemon, not served by any registry): the
// devices the forwarder holds, by serial number.
package daemon.android;

import com.torlelin.cloudagent.api.AgentManagementService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ARState {

	private final Map<String, ARDevice> devices = new LinkedHashMap<>();

	public synchronized ARDevice addDevice(String serial, ARDevice.RemotePurpose purpose, AgentManagementService agent,
			String agentHost, int agentPort) {
		ARDevice device = new ARDevice(serial, purpose, agent, agentHost, agentPort);
		devices.put(serial, device);
		return device;
	}

	public synchronized ARDevice getDevice(String serial) {
		return devices.get(serial);
	}

	public synchronized ARDevice removeDevice(String serial) {
		return devices.remove(serial);
	}

	public synchronized boolean isEmpty() {
		return devices.isEmpty();
	}

	public synchronized int getDevicesCount() {
		return devices.size();
	}

	public synchronized List<ARDevice> getDevices() {
		return new ArrayList<>(devices.values());
	}
}
