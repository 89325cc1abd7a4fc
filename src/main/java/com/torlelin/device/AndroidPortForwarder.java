/*
 * Creates port forwards from a remote agent's host to a port on an Android device. The device-side
 * adb forward is bound to a free port obtained from the agent. When isVersionAbove7 is false, a
 * tunnel is also opened and its port becomes the client-facing one. openForward replaces any
 * forward with the same key, connects the agent through AgentRegistry if needed, and records the
 * ports in a PortForward so that removeForward can undo both the adb forward and the tunnel.
 * openSocket connects to the returned address either through the agent's forwarder socket or
 * directly.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForward;
import com.torlelin.device.android.PortForwarderBase;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;

import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Given an agent address and a serial number it performs ADB forwards to the given agent's host.
 */
public class AndroidPortForwarder extends PortForwarderBase {
    private static Logger _log = Logger.getLogger(AndroidPortForwarder.class);
    private final String serial;
    private final String agentAddress;
    private final boolean secured;
    /**
     * Not final because setDevice may swap it; removeForward does nothing while it is null.
     */
    private AndroidDevice adb;

    public AndroidPortForwarder(AndroidDevice adb, String serial, String agentAddress, boolean secured) {
        this.adb = adb;
        this.serial = serial;
        this.agentAddress = agentAddress;
        this.secured = secured;
    }

    @Override
    public InetSocketAddress openForward(int localPort, int remotePort, String forwardKey) {

        _log.info("create forward " + forwardKey);
        // Reusing a key first tears down the old forward; a failure there is logged and the key is
        // forgotten anyway, so the new forward can be recorded under it.
        if (hasForward(forwardKey)) {
            try {
                _log.info("Remove forward for " + forwardKey);
                removeForward(getForward(forwardKey));
            } catch (Exception e) {
                _log.error("Exception caught", e);
            }
            forgetForward(forwardKey);

        }

        AgentConnection connection = AgentRegistry.getInstance().agentFor(agentAddress);
        if (connection == null) {
            try {
                // A connection is attempted only when no live agent is registered; exceptions such
                // as a malformed address are rethrown as a device interaction InternalException.
                AgentRegistry.getInstance().connectAgent(agentAddress, secured);
                connection = AgentRegistry.getInstance().agentFor(agentAddress);
            } catch (Exception e) {
                _log.error(e.getMessage(), e);
                throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
            }
        }

        // If the agent cannot be connected, the connect error is thrown above with its cause.
        int freePort = connection.getService().getFreePort();
        try {
            // The device port remotePort is forwarded from freePort; an adb failure aborts before
            // anything is recorded.
            adb.createForward(freePort, remotePort);
        } catch (Exception e) {
            _log.warn("Could not create port forward ", e);
            throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
        }

        int localForwardedPort;
        // For such agents the free port is reachable directly; otherwise openTunnel returns the
        // port that clients use instead.
        if (connection.isVersionAbove7()) {
            localForwardedPort = freePort;
        } else {
            localForwardedPort = connection.openTunnel(forwardKey, serial, freePort);
        }
        PortForward forward = new PortForward();
        forward.local = localForwardedPort;
        forward.remotePort = remotePort;
        forward.name = forwardKey;
        // extraPort keeps freePort for removing the adb forward, while local holds the port that
        // closeTunnel needs.
        forward.extraPort = freePort;
        addForward(forwardKey, forward);
        _log.info("Create port forward: " + forwardKey + ", local: " + localForwardedPort + ", via: " + freePort + ", remote: " + remotePort);

        String host = this.agentAddress.split(":")[0];
        return new InetSocketAddress(host, localForwardedPort);

    }

    /**
     * SneakyThrows lets checked exceptions from socket creation propagate without a throws clause.
     */
    @Override
    @SneakyThrows
    public Socket openSocket(InetSocketAddress addr, int readTimeout) {
        Socket result = null;
        AgentConnection agent = AgentRegistry.getInstance().agentFor(agentAddress);
        // Agents above version 7 are reached through a forwarder socket on the agent's remote port
        // carrying addr's port; a null result falls back to a plain socket connect.
        if (agent.isVersionAbove7()) {
            result = AgentManagementClientFactory.createForwarderSocket(addr.getHostString(), agent.getRemotePort(), addr.getPort(), agent.isSecured());
        }
        if (result == null) {
            result = new Socket();
            result.connect(addr);
        }
        // The read timeout applies to either kind of socket.
        result.setSoTimeout(readTimeout);
        return result;
    }

    @Override
    public void removeForward(PortForward forward) {
        if (adb != null) {
            _log.info("Remove forward " + forward.name + " tcp:" + forward.local + " tcp:" + forward.remotePort);
            try {
                // Failures removing the adb forward are ignored, so the tunnel can still be
                // closed.
                adb.removeForward(forward.extraPort, forward.remotePort);
            } catch (Exception e) {

            }
            AgentConnection agent = AgentRegistry.getInstance().agentFor(agentAddress);
            // A tunnel exists only for agents that are not above version 7, matching the branch in
            // openForward.
            if (agent != null && !agent.isVersionAbove7()) {
                agent.getService().closeTunnel(forward.local);
            }
        }
    }

    @Override
    public void setDevice(AndroidDevice device) {
        this.adb = device;
    }
}
