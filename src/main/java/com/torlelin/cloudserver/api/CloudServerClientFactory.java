package com.torlelin.cloudserver.api;

import com.torlelin.cloudagent.api.GlobalTrustConf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Builds CloudServerFacade clients: Spring HTTP invoker calls to SERVICE_PATH on the server, sent
 * with Basic auth of the client's own credentials and its login project in PROJECT_HEADER.
 */
public class CloudServerClientFactory {
    public static final String SERVICE_PATH = "/remoting/CloudServerFacade";
    public static final String PROJECT_HEADER = "X-Login-Project";

    public static CloudServerFacade create(String host, Integer port, int connectTimeout, int readTimeout, boolean secure,
            String username, String password, String loginProjectId) {
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceInterface(CloudServerFacade.class);
        proxy.setServiceUrl((secure ? "https" : "http") + "://" + host + ":" + port + SERVICE_PATH);
        SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                // The invoker's own request headers come first; the trust settings and the headers
                // below are added on top of them.
                super.prepareConnection(connection, contentLength);
                GlobalTrustConf.instance().apply(connection);
                // With no username no Authorization header is sent at all; a null password is sent
                // as empty, "user:" before encoding.
                if (username != null) {
                    String auth = username + ":" + (password == null ? "" : password);
                    connection.setRequestProperty("Authorization",
                            "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
                }
                // An empty project id is treated like null and sends no header.
                if (loginProjectId != null && !loginProjectId.isEmpty()) {
                    connection.setRequestProperty(PROJECT_HEADER, loginProjectId);
                }
            }
        };
        // Both timeouts are in milliseconds, set on each connection the executor opens.
        executor.setConnectTimeout(connectTimeout);
        executor.setReadTimeout(readTimeout);
        proxy.setHttpInvokerRequestExecutor(executor);
        // Builds the proxy from the settings above, so it must follow every setter; getObject then
        // returns that proxy.
        proxy.afterPropertiesSet();
        return (CloudServerFacade) proxy.getObject();
    }

    /**
     * Each call opens and closes its own connection, so a client holds nothing to release.
     */
    public static void closeClient(CloudServerFacade facade) {
    }
}
