// Stand-in for the remote-debug daemon library (package daemon, not served by any registry): a cloud
// Android device held for remote debugging or for Appium, with the agent that serves it.
package daemon.android;

import com.torlelin.cloudagent.api.AgentManagementService;

public class ARDevice {

	public enum RemotePurpose {
		DEBUG, APPIUM
	}

	private final String serialNumber;
	private final RemotePurpose purpose;
	private final AgentManagementService agent;
	private final String agentHost;
	private final int agentPort;
	private volatile String status = "device";

	public ARDevice(String serialNumber, RemotePurpose purpose, AgentManagementService agent, String agentHost, int agentPort) {
		this.serialNumber = serialNumber;
		this.purpose = purpose;
		this.agent = agent;
		this.agentHost = agentHost;
		this.agentPort = agentPort;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isForDebug() {
		return purpose == RemotePurpose.DEBUG;
	}

	public boolean isForAppium() {
		return purpose == RemotePurpose.APPIUM;
	}

	public AgentManagementService getAgent() {
		return agent;
	}

	public String getAgentHost() {
		return agentHost;
	}

	public int getAgentPort() {
		return agentPort;
	}

	/** The adb state shown for the device ("device", "offline", ... or the device manager's status). */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
