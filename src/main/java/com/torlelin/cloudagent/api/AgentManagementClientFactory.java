package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.wp.WPDevicesService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Clients of a cloud agent's services: Spring HTTP invoker calls to /remoting/{interface name} on
 * the agent's port (https when secure, trusted through GlobalTrustConf).
 */
public class AgentManagementClientFactory {
    public static final String SERVICE_PATH = "/remoting/";
    /**
     * Milliseconds, used for both connect and read: 600000 ms is ten minutes.
     */
    public static final int DEFAULT_TIMEOUT = 600000;

    public static AgentManagementService create(String host, int port, boolean secure) {
        return create(host, port, DEFAULT_TIMEOUT, secure);
    }

    public static AgentManagementService create(String host, int port, int timeout, boolean secure) {
        return createClient(AgentManagementService.class, host, port, timeout, secure);
    }

    public static AndroidDevicesService createAndroidService(String host, int port, int timeout, boolean secure) {
        return createClient(AndroidDevicesService.class, host, port, timeout, secure);
    }

    public static IosDevicesService createIosService(String host, int port, int timeout, boolean secure) {
        return createClient(IosDevicesService.class, host, port, timeout, secure);
    }

    public static IosAutomationService createIosAutomationService(String host, int port, int timeout, boolean secure) {
        return createClient(IosAutomationService.class, host, port, timeout, secure);
    }

    public static IosScreenStreamService createIosScreenStreamService(String host, int port, int timeout, boolean secure) {
        return createClient(IosScreenStreamService.class, host, port, timeout, secure);
    }

    public static WPDevicesService createWPService(String host, int port, int timeout, boolean secure) {
        return createClient(WPDevicesService.class, host, port, timeout, secure);
    }

    public static AndroidMinicapService createMinicap(String host, int port, int timeout, boolean secure) {
        return createClient(AndroidMinicapService.class, host, port, timeout, secure);
    }

    private static <T> T createClient(Class<T> type, String host, int port, int timeout, boolean secure) {
        // Must come before any call, since apply only changes connections to hosts already marked
        // trusted.
        if (secure) {
            GlobalTrustConf.instance().addTrustedHost(host);
        }
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceInterface(type);
        proxy.setServiceUrl((secure ? "https" : "http") + "://" + host + ":" + port + SERVICE_PATH + type.getSimpleName());
        SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                // Trust settings go on after the standard setup and before Spring opens the
                // connection.
                super.prepareConnection(connection, contentLength);
                GlobalTrustConf.instance().apply(connection);
            }
        };
        // A timeout of 0 means waiting without limit.
        executor.setConnectTimeout(timeout);
        executor.setReadTimeout(timeout);
        proxy.setHttpInvokerRequestExecutor(executor);
        // Builds the proxy; getObject returns nothing usable without this call.
        proxy.afterPropertiesSet();
        return type.cast(proxy.getObject());
    }

    /**
     * Each call opens and closes its own connection, so a client holds nothing to release.
     */
    public static void closeClient(Object client) {
    }

    /**
     * Opens a socket to the agent's port and has the agent forward it to targetPort on its machine.
     */
    public static Socket createForwarderSocket(String host, int agentPort, int targetPort, boolean secure) throws IOException {
        // Connects to host:agentPort and sends targetPort as the first four bytes.
        return new AgentTargetedSocketFactory(host, agentPort, secure).createSocket(host, targetPort);
    }

    /**
     * The first bytes on a socket to the agent's port name the port it forwards to.
     */
    public static void configureForwarderSocket(Socket socket, int targetPort) throws IOException {
        // Not closed, since closing the wrapper would close the socket's stream.
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Four bytes, big-endian: port 5555 goes out as 00 00 15 B3.
        out.writeInt(targetPort);
        // Makes sure the port reaches the agent before the caller reads from the socket.
        out.flush();
    }
}
