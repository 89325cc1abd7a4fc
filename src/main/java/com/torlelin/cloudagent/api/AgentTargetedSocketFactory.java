package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Sockets to a port on the agent's machine, tunnelled through the agent's own port: each socket
 * connects to agentHost:agentPort and is then told its target port (see
 * AgentManagementClientFactory.configureForwarderSocket). TLS when the agent is secure.
 */
public class AgentTargetedSocketFactory extends SocketFactory {
    private final String agentHost;
    private final int agentPort;
    private final boolean secure;

    /**
     * Also marks the agent trusted for https calls that go through GlobalTrustConf.apply.
     */
    public AgentTargetedSocketFactory(String agentHost, int agentPort, boolean secure) {
        this.agentHost = agentHost;
        this.agentPort = agentPort;
        this.secure = secure;
        if (secure) {
            GlobalTrustConf.instance().addTrustedHost(agentHost);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returned unconnected; the overloads below connect it.
        return secure ? GlobalTrustConf.instance().getTrustingFactory().createSocket() : new Socket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // host is ignored: every socket goes to agentHost:agentPort, and port is only passed on as
        // the forward target.
        Socket socket = createSocket();
        socket.connect(new InetSocketAddress(agentHost, agentPort));
        AgentManagementClientFactory.configureForwarderSocket(socket, port);
        return socket;
    }

    /**
     * The local address and port are ignored; the system picks where the socket binds.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address.getHostAddress(), port);
    }
}
